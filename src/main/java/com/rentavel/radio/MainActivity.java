package com.rentavel.radio;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

/**
 * Start screen: one button per destination; house opens the station list, the others a web page.
 */
public class MainActivity extends AppCompatActivity implements View.OnClickListener {
    private static final int[] DESTINATION_BUTTONS = {R.id.houseButton, R.id.facebookButton,
            R.id.twitterButton, R.id.youtubeButton, R.id.homepageButton, R.id.policyButton};

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Each id must exist in activity_main, or findViewById gives null and onCreate throws.
        for (int id : DESTINATION_BUTTONS) {
            findViewById(id).setOnClickListener(this);
        }
    }

    @Override
    public void onClick(View view) {
        // Each button's tag in activity_main is the destination the other screens switch on.
        String destination = (String) view.getTag();
        // Any tag other than "house" opens SocialsActivity; a button without a tag throws
        // NullPointerException here.
        Class<?> screen = destination.equals("house") ? RadioStationListActivity.class : SocialsActivity.class;
        Intent intent = new Intent(this, screen);
        intent.putExtra("destination", destination);
        startActivity(intent);
    }
}
