/*
 * Shows one web page chosen by the destination extra: facebook, twitter, youtube, homepage or
 * policy each select a URL and a title from string resources. The page loads in an in-app WebView
 * with JavaScript enabled.
 */
package com.rentavel.radio;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class SocialsActivity extends AppCompatActivity {
    private WebView socialsView;
    private String url;
    private String destination;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_socials);
        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            destination = extras.getString("destination");
        }
        // An unlisted destination matches no case, so url stays null and the title keeps its
        // default.
        switch (destination) {
            case "facebook":
                url = getResources().getString(R.string.facebook_url);
                setTitle(getResources().getString(R.string.title_activity_facebook));
                break;
            case "twitter":
                url = getResources().getString(R.string.twitter_url);
                setTitle(getResources().getString(R.string.title_activity_twitter));
                break;
            case "youtube":
                url = getResources().getString(R.string.youtube_url);
                setTitle(getResources().getString(R.string.title_activity_youtube));
                break;
            case "homepage":
                url = getResources().getString(R.string.homepage_url);
                setTitle(getResources().getString(R.string.title_activity_homepage));
                break;
            case "policy":
                url = getResources().getString(R.string.policy_url);
                setTitle(getResources().getString(R.string.title_activity_policy));
                break;
        }

        socialsView = (WebView) findViewById(R.id.socialsView);
        socialsView.getSettings().setJavaScriptEnabled(true);
        // A plain WebViewClient keeps link navigation inside this WebView instead of handing it to
        // an external browser.
        socialsView.setWebViewClient(new WebViewClient());
        // Loads whatever URL the switch selected.
        socialsView.loadUrl(url);
    }

    // -----------------------------menu stuff----------------------------------------  //
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here. The action bar will
        // automatically handle clicks on the Home/Up button, so long
        // as you specify a parent activity in AndroidManifest.xml.
        int id = item.getItemId();
        //noinspection SimplifiableIfStatement
        if (id == R.id.action_settings) {
            // The settings item is consumed without any action.
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without inflating a menu, so no option items appear.
        return true;
    }
}
