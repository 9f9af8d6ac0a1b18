/*
 * Lists the stations for one destination and opens the chosen one in RadioActivity. onCreate maps
 * the destination extra to a list URL and a title. FetchStationList then downloads and parses the
 * XML off the main thread through loadXmlFromNetwork and downloadUrl. The parsed items feed the
 * list adapter, and a click passes the item's link and title, intentSource stationlist and the
 * destination. Back goes to MainActivity with the destination.
 */
package com.rentavel.radio;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Toast;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.List;

import org.xmlpull.v1.XmlPullParserException;

public class RadioStationListActivity extends AppCompatActivity {
    private String destination;
    private String url;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_dance);

        Bundle extras = getIntent().getExtras();
        if (extras != null) {
            destination = extras.getString("destination");
        }

        // Only house is mapped here; for any other destination url stays null.
        switch (destination){
            case "house":
                url = getResources().getString(R.string.house_station_url);
                setTitle(getResources().getString(R.string.title_activity_house));
                break;
        }
        // We create the task and execute it with a url as the parameter that's been placed.
        new FetchStationList().execute(url);
    }

    private class FetchStationList extends AsyncTask<String, Void, List<StationListXmlParser.Item>> {
        /* Loads and parses the station list xml in the background. */
        protected List<StationListXmlParser.Item> doInBackground(String... strings) {
            // Stays null when downloading or parsing throws; the exception is only printed.
            List<StationListXmlParser.Item> loadedXmlData = null;
            try {
                loadedXmlData = loadXmlFromNetwork(strings[0]);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return loadedXmlData;
        }

        /** Shows the loaded stations in the list; clicking one opens it in the radio player.
         */
        @Override
        protected void onPostExecute(final List<StationListXmlParser.Item> stList) {
            // Any NullPointerException while binding the list is reported to the user as a missing
            // connection.
            try {
                ListView lv = (ListView) findViewById(R.id.stationListView);
                lv.setAdapter(new StationsListAdapter(getApplicationContext(), stList));

                // stList is final so the click handler can index it by the clicked position.
                lv.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View arg1,
                                            int position, long arg3) {
                        Intent intent = new Intent(RadioStationListActivity.this, RadioActivity.class);
                        // The link and title become RadioActivity's stream link and activity
                        // title.
                        intent.putExtra("stationStreamLink", stList.get(position).link);
                        intent.putExtra("stationStreamName", stList.get(position).title);
                        intent.putExtra("intentSource", "stationlist");
                        intent.putExtra("destination", destination);
                        startActivity(intent);
                    }
                });
            } catch (NullPointerException npe) {
                Toast.makeText(getApplicationContext(), "No Internet connection found", Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * Parses the downloaded stream with StationListXmlParser; the finally block closes the stream
     * both on success and when parsing throws, and the exception still reaches the caller.
     */
    private List<StationListXmlParser.Item> loadXmlFromNetwork(String urlString) throws XmlPullParserException, IOException {
        InputStream stream = null;
        StationListXmlParser stationListXmlParser = new StationListXmlParser();
        List<StationListXmlParser.Item> items;
        try {
            stream = downloadUrl(urlString);
            items = stationListXmlParser.parse(stream);
            // Makes sure that the InputStream is closed after the app is
            // finished using it.
        } finally {
            if (stream != null) {
                stream.close();
            }
        }
        return items;
    }

    /**
     * Opens a GET connection and returns its response stream, which the caller must close. Reads
     * time out after 30000 ms and connecting after 45000 ms, and either timeout surfaces as an
     * IOException.
     */
    private InputStream downloadUrl(String address) throws IOException {
        final HttpURLConnection urlConnection = (HttpURLConnection) new URL(address).openConnection();
        urlConnection.setReadTimeout(30000 /* milliseconds */);
        urlConnection.setConnectTimeout(45000 /* milliseconds */);
        urlConnection.setRequestMethod("GET");
        urlConnection.setDoInput(true);
        // Starts the query
        urlConnection.connect();
        return urlConnection.getInputStream();
    }

    /**
     * Replaces the default back: starts MainActivity with the destination and finishes, so this
     * list is not kept.
     */
    @Override
    public void onBackPressed() {
        Intent intent = new Intent(this, MainActivity.class);
        intent.putExtra("destination", destination);
        startActivity(intent);
        this.finish();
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
