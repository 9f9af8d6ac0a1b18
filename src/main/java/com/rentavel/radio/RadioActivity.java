/*
 * Shows one station and controls its playback through the BackgroundPlay service. The station
 * link, name, source and destination arrive as intent extras. Play starts and binds the service,
 * stop stops and unbinds it, and isPlaying decides which of the two the button does next. A timer
 * fires every 30 seconds and runs MetadataParseTask on the main thread; that task reads the
 * stream's title and artist, ParseJson then asks a web service for the artist's info, and
 * DownloadImageTask loads the chosen image into the artist view. PhoneCallListener pauses playback
 * and the timer during a call and resumes both when the line goes idle.
 */
package com.rentavel.radio;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v7.app.AppCompatActivity;
import android.telephony.PhoneStateListener;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioActivity extends AppCompatActivity implements View.OnClickListener{
    private String streamLink;
    private String streamName;
    private String intentSource;
    /**
     * True while the UI shows the pause state; set by playPauseMethod, by the call listener and by
     * the notification path in onCreate.
     */
    private Boolean isPlaying;

    private View rootLayout;
    private TextView artistPlayingView;
    private TextView titlePlayingView;
    private TextView isPlayingView;
    private ImageView playPauseBtn;
    private ImageView artistImage;
    private String title;
    private String artist;

    /**
     * Shared by every MetadataParseTask run: refreshMeta updates it on a background thread and its
     * getters are read on the main thread.
     */
    private IcyStreamMeta streamMeta;
    private URL radioStreamUrl;
    private String destination;
    private Timer timer;
    /**
     * Guard so metaUpdaterSet schedules at most one timer; cleared wherever the timer is
     * cancelled.
     */
    private Boolean timerSet;
    /**
     * Both callbacks are empty, because binding only keeps BackgroundPlay alive and that service
     * returns no binder.
     */
    private ServiceConnection serviceConnection;
    /**
     * Written by ParseJson.onPostExecute and read right after to start the image download.
     */
    private String artistPictureUrlString;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.setContentView(R.layout.activity_radio);
        serviceConnection = new ServiceConnection() {
            @Override
            public void onServiceConnected(ComponentName className, IBinder service) {
            }

            @Override
            public void onServiceDisconnected(ComponentName className) {
            }
        };

        // Extras come either from the station list, with intentSource stationlist, or from the
        // service notification, with intentSource notification.
        Bundle extras = getIntent().getExtras();
        if(extras != null) {
            streamLink = extras.getString("stationStreamLink");
            streamName = extras.getString("stationStreamName");
            intentSource = extras.getString("intentSource");
            destination = extras.getString("destination");
        }

        // Sets activity title to the passed stream/station name.
        setTitle(streamName);

        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        // Register the listener with the telephony manager.
        telephonyManager.listen(new PhoneCallListener(), PhoneStateListener.LISTEN_CALL_STATE);

        initializeUIElements();
        // Starts as stopped; the notification branch below overrides this when playback is already
        // running.
        isPlaying = false;

        // Goes to play if intent is from foreground service notification.
        if (intentSource.equals("notification")) {
            // Mirrors playerPlay's UI changes but only binds, so the service stays alive for this
            // activity without another start request.
            playPauseBtn.setImageResource(R.drawable.pausebtn);
            artistPlayingView.setVisibility(View.VISIBLE);
            titlePlayingView.setVisibility(View.VISIBLE);
            artistImage.setVisibility(View.VISIBLE);
            isPlaying = true;
            Intent backgroundIntent = new Intent(this, BackgroundPlay.class); //Build the intent for the service
            backgroundIntent.putExtra("stationStreamLink", streamLink);
            backgroundIntent.putExtra("stationStreamName", streamName);
            backgroundIntent.putExtra("destination", destination);
            bindService(backgroundIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        /* Create the stream URL the metadata is read from. */
        try {
            // MalformedURLException is an IOException, so a bad link is only logged and
            // radioStreamUrl stays null before it is passed to IcyStreamMeta.
            radioStreamUrl = new URL(streamLink);
        } catch (IOException e) {
            Log.d("Wrong radioStreamUrl", streamLink);
        }

        streamMeta = new IcyStreamMeta();
        streamMeta.setStreamUrl(radioStreamUrl);

        timerSet = false;
        // TimerTask is set and scheduled here.
        metaUpdaterSet();
    }

    /**
     * Schedules the metadata refresh unless one is already scheduled. The TimerTask runs on the
     * timer's own thread, so it posts to a Handler bound to the thread that called this method,
     * and the AsyncTask is created and executed there.
     */
    private void metaUpdaterSet() {
        if (!timerSet) {
            timerSet = true;
            final Handler handler = new Handler();
            timer = new Timer();
            TimerTask doAsynchronousTask = new TimerTask() {
                @Override
                public void run() {
                    handler.post(new Runnable() {
                        public void run() {
                            try {
                                new MetadataParseTask().execute(radioStreamUrl);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
            };
            // The first run is immediate (delay 0), then one every 30000 ms; a cancelled Timer
            // cannot be scheduled again, which is why each call makes a new one.
            timer.schedule(doAsynchronousTask, 0, 30000); //execute in every 30 sec
        }
    }

    /**
     * Finds the views and sets the stopped look: play icon, with the track and image views hidden.
     * The optional random background uses nextInt(4), whose values 0 to 3 select one of four
     * drawables; value 3 maps to backplayer5.
     */
    private void initializeUIElements() {
        /* initialize and assign UI elements */
        if (getResources().getString(R.string.set_random_background).equals("yes")) {
            rootLayout = findViewById(R.id.radioRootLayout);
            Random randomBackground = new Random();
            int number = randomBackground.nextInt(4);
            switch (number){
                case 0:rootLayout.setBackgroundResource(R.drawable.backplayer1);
                    break;
                case 1:rootLayout.setBackgroundResource(R.drawable.backplayer2);
                    break;
                case 2:rootLayout.setBackgroundResource(R.drawable.backplayer3);
                    break;
                case 3:rootLayout.setBackgroundResource(R.drawable.backplayer5);
                    break;
                default:
                    break;
            }
        }
        isPlayingView = (TextView) findViewById(R.id.isPlayingView);
        isPlayingView.setVisibility(View.INVISIBLE);
        artistPlayingView = (TextView) findViewById(R.id.artistView);
        titlePlayingView = (TextView) findViewById(R.id.titleView);
        artistPlayingView.setVisibility(View.INVISIBLE);
        titlePlayingView.setVisibility(View.INVISIBLE);
        playPauseBtn = (ImageView) findViewById(R.id.playPauseView);
        playPauseBtn.setImageResource(R.drawable.playbtn);
        playPauseBtn.setOnClickListener(this);
        artistImage = (ImageView) findViewById(R.id.artistPictureView);
        artistImage.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onClick(View view) {
        if (view == playPauseBtn) {
            playPauseMethod();
        }
    }

    /**
     * Toggles on isPlaying; the flag flips only after the call returns, so an
     * IllegalStateException leaves it unchanged.
     */
    private void playPauseMethod() {
        try {
            if (isPlaying) {
                playerStop();
                isPlaying = false;
            } else {
                playerPlay();
                isPlaying = true;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Both starts and binds: starting keeps the service alive past an unbind, and binding triggers
     * onBind, which is where BackgroundPlay begins the stream.
     */
    private void playerPlay() {
        Intent backgroundIntent = new Intent(this, BackgroundPlay.class); //Build the intent for the service
        backgroundIntent.putExtra("stationStreamLink", streamLink);
        backgroundIntent.putExtra("stationStreamName", streamName);
        backgroundIntent.putExtra("destination", destination);
        this.startService(backgroundIntent); // start the background service using the intent
        this.bindService(backgroundIntent, serviceConnection, Context.BIND_AUTO_CREATE); // binds it

        artistPlayingView.setVisibility(View.VISIBLE);
        titlePlayingView.setVisibility(View.VISIBLE);
        artistImage.setVisibility(View.VISIBLE);
        playPauseBtn.setImageResource(R.drawable.pausebtn);
    }

    /**
     * stopService alone does not end a bound service; unbinding as well lets it be destroyed,
     * which stops the player and releases its Wi-Fi lock.
     */
    private void playerStop() {
        Intent backgroundIntent = new Intent(this, BackgroundPlay.class); //Build the intent for the service
        this.stopService(backgroundIntent); // stop the background service using the intent
        unbindService(serviceConnection); // unbinds it

        isPlayingView.clearAnimation();
        artistPlayingView.setVisibility(View.INVISIBLE);
        titlePlayingView.setVisibility(View.INVISIBLE);
        artistImage.setVisibility(View.INVISIBLE);
        playPauseBtn.setImageResource(R.drawable.playbtn);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Cancels and purges timer as the user has left the activity.
        timer.cancel();
        timer.purge();
        // Reset so that onRestart's call to metaUpdaterSet builds a new timer.
        timerSet = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        // Timertask is re-scheduled here.
        metaUpdaterSet();
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // unbindService throws IllegalArgumentException when nothing is bound, for example after
        // playerStop has already unbound, so the error is only printed.
        try {
            unbindService(serviceConnection);
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Stops the backgroundplayer
        Intent backgroundIntent = new Intent(this, BackgroundPlay.class); //Build the intent for the service
        this.stopService(backgroundIntent); // stop the background service using the intent
        // When the activity was opened from the notification, the station list for the same
        // destination is started before finishing, so back leads to that list.
        if (intentSource.equals("notification")) {
            Intent intent = new Intent(this, RadioStationListActivity.class);
            intent.putExtra("destination", destination);
            startActivity(intent);
            this.finish();
        }
    }

    /**
     * Pauses playback on ringing or off-hook and resumes on idle, but only when this listener did
     * the pausing; start records that a call interrupted playback.
     */
    class PhoneCallListener extends PhoneStateListener {
        private boolean start = false;
        private boolean notRunWhenStart = true;
        public void onCallStateChanged(int state, String incomingNumber) {
            // Here we skip the code if this method is run when activity is onStart.
            if (notRunWhenStart) {notRunWhenStart = false;} else {
                super.onCallStateChanged(state, incomingNumber);
                switch (state) {
                    case TelephonyManager.CALL_STATE_IDLE:
                        try {
                            // Example: a call rings while playing, so start becomes true and
                            // playback stops; answering (OFFHOOK) finds isPlaying false and does
                            // nothing; hanging up (IDLE) sees start, plays again and reschedules
                            // the timer.
                            if (start) {
                                playerPlay();
                                start = false;
                                isPlaying = true;
                                metaUpdaterSet();
                                Log.d("Continue", "Playing");
                            }
                        } catch (Exception e) {
                            e.getMessage();
                        }
                        break;
                    case TelephonyManager.CALL_STATE_OFFHOOK:
                        try {
                            if (isPlaying) {
                                playerStop();
                                isPlaying = false;
                                // Stop the timer to refresh the metadata.
                                timer.cancel();
                                timer.purge();
                                timerSet = false;
                                start = true;
                                Log.d("Stopped playing", "OFFHOOK");
                            }
                        } catch (Exception e) {
                            e.getMessage();
                        }
                        break;
                    case TelephonyManager.CALL_STATE_RINGING:
                        try {
                            if (isPlaying) {
                                playerStop();
                                isPlaying = false;
                                // Stop the timer to refresh the metadata.
                                timer.cancel();
                                timer.purge();
                                timerSet = false;
                                start = true;
                                Log.d("Stopped playing", "Ringing");
                            }
                        } catch (Exception e) {
                            e.getMessage();
                        }
                        break;
                    default:
                        break;
                }
            }
        }
    }

    /**
     * Downloads a bitmap from the first URL argument and sets it on the given view; on any failure
     * the view receives null, which clears the image.
     */
    private class DownloadImageTask extends AsyncTask<String, Void, Bitmap> {
        ImageView bmImage;

        public DownloadImageTask(ImageView bmImage) {
            this.bmImage = bmImage;
        }

        protected Bitmap doInBackground(String... urls) {
            String urldisplay = urls[0];
            Bitmap srcImage = null;
            try {
                InputStream inputStream = new URL(urldisplay).openStream();
                srcImage = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            } catch (Exception e) {
                e.printStackTrace();
            }
            return srcImage;
        }

        protected void onPostExecute(Bitmap result) {
            bmImage.setImageBitmap(result);
        }
    }

    /**
     * URLEncoder produces form encoding, with + for a space, and the replace turns those into %20.
     * A literal plus is already encoded as %2B, so only spaces change; for example "Daft Punk"
     * becomes "Daft%20Punk". UTF-8 is always supported in Java, so the fallback branch only swaps
     * spaces.
     */
    private String artistStringFormatter(String artistString) {
        String formattedString;
        try {
            formattedString = URLEncoder.encode(artistString, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            formattedString = artistString.replace(" ", "%20");
        }
        return formattedString;
    }

    /**
     * Fetches JSON info for the artist from the last metadata refresh, then starts the image
     * download; resultJson stays empty when the request fails.
     */
    private class ParseJson extends AsyncTask<Void, Void, String> {

        HttpURLConnection urlConnection= null;
        BufferedReader reader = null;
        String resultJson = "";

        @Override
        protected String doInBackground(Void... voids) {
            try {
                // The artist name is encoded by artistStringFormatter and the API key comes from a
                // string resource.
                URL url = new URL("http://ws.audioscrobbler.com/2.0/?method=artist.getinfo&artist="+ artistStringFormatter(artist) +"&limit=1&api_key="+ getResources().getString(R.string.lastfm_api_key) +"&format=json");
                urlConnection = (HttpURLConnection) url.openConnection();
                urlConnection.setRequestMethod("GET");
                urlConnection.connect();

                //Read the response into a string
                InputStream inputStream = urlConnection.getInputStream();
                StringBuffer buffer = new StringBuffer();
                reader = new BufferedReader(new InputStreamReader(inputStream));
                String line;
                // readLine drops the line breaks, which the JSON parsing does not need.
                while ((line = reader.readLine()) != null) {
                    buffer.append(line);
                }

                resultJson = buffer.toString();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (urlConnection != null) {
                    urlConnection.disconnect();
                }
            }
            return resultJson;
        }

        @Override
        protected void onPostExecute(String strJson) {
            super.onPostExecute(strJson);
            Log.d("JSONstring", strJson);
            JSONObject dataJsonObj;
            try {
                // Empty or malformed JSON, or an image array with fewer than four entries, lands
                // in the catch. artistPictureUrlString then keeps its previous value, which is
                // what the download below receives.
                dataJsonObj = new JSONObject(strJson);
                JSONObject artistObject = dataJsonObj.getJSONObject("artist");
                JSONArray images = artistObject.getJSONArray("image");
                JSONObject image = images.getJSONObject(3);
                // Here we get the image size url
                artistPictureUrlString = image.getString("#text");
                Log.d("JSONIMAGEurl", artistPictureUrlString);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            new DownloadImageTask(artistImage).execute(artistPictureUrlString);
        }
    }

    /**
     * Refreshes the shared IcyStreamMeta off the main thread, then updates the track views and
     * chains ParseJson. The URL argument is not read, because streamMeta already holds the stream
     * URL.
     */
    protected class MetadataParseTask extends AsyncTask<URL, Void, IcyStreamMeta> {
        @Override
        protected IcyStreamMeta doInBackground(URL... urls) {
            try {
                // On IOException the previous metadata stays in streamMeta and is shown again.
                streamMeta.refreshMeta();
            } catch(IOException e) {
                Log.e(MetadataParseTask.class.toString(), e.getMessage());
            }
            return streamMeta;
        }

        @Override
        protected void onPostExecute(IcyStreamMeta result) {
            try {
                title = streamMeta.getTitle();
                artist = streamMeta.getArtist();
                Log.e("Retrieved title", title);
                Log.e("Retrieved artist", artist);
                // Both parts must be non-empty for the track views to update; otherwise only the
                // status text changes.
                if (artist.length() > 0 && title.length() > 0) {
                    artistPlayingView.setText(artist);
                    titlePlayingView.setText(title);
                } else {
                    isPlayingView.setText("Can't load track data");
                }
            } catch(IOException e) {
                Log.e(MetadataParseTask.class.toString(), e.getMessage());
            }
            // Runs after every refresh, even when the metadata read failed, so the lookup uses
            // whatever artist currently holds.
            new ParseJson().execute();
        }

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
