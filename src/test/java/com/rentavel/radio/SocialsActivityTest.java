/*
 * Clicks each web-page button on a real start screen, then opens SocialsActivity from the recorded
 * intent and checks its title, the URL the WebView was asked to load and that JavaScript is on.
 * The button, title and URL arrays line up by index.
 */
package com.rentavel.radio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class SocialsActivityTest {

    @Test
    public void eachPageButtonOpensItsPageWithItsTitle() {
        MainActivity main = Robolectric.setupActivity(MainActivity.class);
        int[] buttons = {R.id.facebookButton, R.id.twitterButton, R.id.youtubeButton, R.id.homepageButton, R.id.policyButton};
        String[] titles = {"Facebook", "Twitter", "YouTube", "Homepage", "Privacy policy"};
        String[] urls = {"https://www.facebook.com/", "https://twitter.com/", "https://www.youtube.com/",
                "http://localhost:8011/index.html", "http://localhost:8011/policy.html"};
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            Intent started = shadowOf(main).getNextStartedActivity();

            // Built from the recorded intent, so the destination extra taken from the button's tag
            // is what selects the page.
            SocialsActivity page = Robolectric.buildActivity(SocialsActivity.class, started).setup().get();

            WebView webView = (WebView) page.findViewById(R.id.socialsView);
            assertEquals(titles[i], page.getTitle().toString());
            // Robolectric's WebView records the loadUrl argument without fetching anything.
            assertEquals(urls[i], shadowOf(webView).getLastLoadedUrl());
            assertTrue(webView.getSettings().getJavaScriptEnabled());
        }
    }
}
