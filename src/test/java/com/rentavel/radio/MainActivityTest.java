/*
 * Checks the start screen in Robolectric: the layout's six buttons appear in order with their
 * labels, and a click on house starts the station list with the destination extra.
 */
package com.rentavel.radio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.Button;
import android.widget.LinearLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void showsSixDestinationsAndHouseOpensTheStationList() {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        // The container is found through the house button's parent, so the child count covers
        // every view in that layout, not just the ids MainActivity wires up.
        LinearLayout buttons = (LinearLayout) activity.findViewById(R.id.houseButton).getParent();
        String[] labels = {"House", "Facebook", "Twitter", "YouTube", "Homepage", "Privacy policy"};
        assertEquals(labels.length, buttons.getChildCount());
        for (int i = 0; i < labels.length; i++) {
            assertEquals(labels[i], ((Button) buttons.getChildAt(i)).getText().toString());
        }

        activity.findViewById(R.id.houseButton).performClick();

        // Robolectric records the intent instead of launching the screen, so its target and extras
        // can be checked.
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RadioStationListActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("house", started.getStringExtra("destination"));
    }
}
