/*
 * Checks the station list screen: the feed's three stations are shown in order and the chosen one
 * is opened with its link, an unreachable feed is reported by a toast, and Back returns to the
 * start screen. The adapter is filled by background work, so each check on it waits first.
 */
package com.rentavel.radio;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.util.Collections;
import java.util.List;

/** Needs stubs/start: the feed comes from the stand-in at house_station_url. */
@RunWith(RobolectricTestRunner.class)
public class RadioStationListActivityTest {

    private static RadioStationListActivity openHouse() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RadioStationListActivity.class)
                .putExtra("destination", "house");
        return Robolectric.buildActivity(RadioStationListActivity.class, intent).setup().get();
    }

    @Test
    public void listsTheFeedsStationsAndOpensTheChosenOne() {
        RadioStationListActivity activity = openHouse();
        ListView list = (ListView) activity.findViewById(R.id.stationListView);
        // The test treats a non-null adapter as the feed having been loaded.
        Eventually.until("the station list", () -> list.getAdapter() != null);

        String[] names = {"Tide FM", "Harbor Radio", "Untagged Mix"};
        assertEquals(names.length, list.getAdapter().getCount());
        for (int i = 0; i < names.length; i++) {
            // A null convertView makes the adapter inflate a fresh row, so the text comes from the
            // adapter itself, not from a laid-out list.
            assertEquals(names[i], ((TextView) list.getAdapter().getView(i, null, list)).getText().toString());
        }
        assertEquals("House", activity.getTitle().toString());

        // Position 1 is the second feed item, Harbor Radio, whose link is station2.
        shadowOf(list).performItemClick(1);

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(RadioActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("http://localhost:8000/station2.mp3", started.getStringExtra("stationStreamLink"));
        assertEquals("Harbor Radio", started.getStringExtra("stationStreamName"));
        assertEquals("stationlist", started.getStringExtra("intentSource"));
        assertEquals("house", started.getStringExtra("destination"));
    }

    @Test
    public void unreachableFeedSaysThereIsNoConnection() {
        // The default proxy selector is JVM-wide, so it is restored in finally; otherwise later
        // tests in the same JVM could not connect.
        ProxySelector system = ProxySelector.getDefault();
        // Every connection goes through a port nothing listens on, so the feed can't be reached.
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                return Collections.singletonList(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 1)));
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        try {
            openHouse();
            // The toast is shown after the failed load, which happens off the main thread.
            Eventually.until("the toast", () -> ShadowToast.getLatestToast() != null);
            assertEquals("No Internet connection found", ShadowToast.getTextOfLatestToast());
        } finally {
            ProxySelector.setDefault(system);
        }
    }

    @Test
    public void backReturnsToTheStartScreenWithTheDestination() {
        RadioStationListActivity activity = openHouse();

        activity.onBackPressed();

        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), started.getComponent().getClassName());
        assertEquals("house", started.getStringExtra("destination"));
        // The list also finishes itself instead of staying under the start screen.
        assertEquals(true, activity.isFinishing());
    }
}
