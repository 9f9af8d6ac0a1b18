/*
 * Keeps a station stream playing in a foreground service, so audio continues outside the activity.
 * Binding does all the setup. It reads the stream link, station name and destination from the
 * intent extras, posts the ongoing notification, creates a MusicPlayer, takes a Wi-Fi lock, and
 * starts preparation on a new thread. The notification's tap intent carries the same extras back
 * to RadioActivity with intentSource set to notification, and that makes the activity bind here
 * again. Destruction stops and releases the player, interrupts the thread and releases the Wi-Fi
 * lock, all of which onBind creates.
 */
package com.rentavel.radio;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.IBinder;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

public class BackgroundPlay extends Service {
    /**
     * Constant id for startForeground, so every bind posts its notification under the same id.
     */
    private final int NOTIFICATION_ID = 4731;
    private final int REQUEST_CODE = 1321;
    /**
     * Created fresh on each onBind; onDestroy stops it if playing and then releases it.
     */
    private MusicPlayer backgroundPlayer;

    /**
     * Runs only musicPlayerPlay, which requests preparation; the actual start happens later in the
     * player's prepared listener.
     */
    private Thread backgroundThread;
    private String streamName;
    private String destination;
    private String streamLink;
    /**
     * Keeps Wi-Fi active while streaming; acquired in onBind and released in onDestroy.
     */
    private WifiManager.WifiLock wifiLock;

    @Override
    public void onCreate() {
        super.onCreate();
    }

    /**
     * Builds the foreground notification titled with the current station name; tapping it opens
     * RadioActivity with the stream extras.
     */
    private Notification getCompatNotification() {
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this);
        builder.setSmallIcon(R.drawable.logotray)
                .setContentTitle(streamName)
                .setTicker("Music Playing")
                .setWhen(System.currentTimeMillis());
        Intent notifyIntent = new Intent(getApplicationContext(), RadioActivity.class);
        notifyIntent.putExtra("stationStreamLink", streamLink);
        notifyIntent.putExtra("stationStreamName", streamName);
        // intentSource notification makes RadioActivity.onCreate show the playing state and bind
        // at once instead of waiting for a tap.
        notifyIntent.putExtra("intentSource", "notification");
        notifyIntent.putExtra("destination", destination);
        // The fixed request code reuses the existing PendingIntent; updating it gives a later
        // notification the extras of the station now playing.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, REQUEST_CODE, notifyIntent, PendingIntent.FLAG_UPDATE_CURRENT);
        builder.setContentIntent(pendingIntent);
        return builder.build();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // musicPlayerStop also releases and re-creates the MediaPlayer, and the release below then
        // frees that new instance.
        if (backgroundPlayer.isPlaying()) {
            backgroundPlayer.musicPlayerStop();
        }
        // Releases the player in any state, one still preparing included, so no prepared callback
        // starts audio after destroy.
        backgroundPlayer.release();
        if (backgroundThread != null) {
            // The field is cleared before the interrupt, so it never points at a thread that is
            // being shut down.
            Thread moribund = backgroundThread;
            backgroundThread = null;
            moribund.interrupt();
        }
        wifiLock.release();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Extras come from RadioActivity's bind intent; without them the stream fields keep
        // earlier values, which are null on a first bind.
        Bundle extras = intent.getExtras();
        if (extras != null) {
            streamLink = extras.getString("stationStreamLink");
            streamName = extras.getString("stationStreamName");
            destination = extras.getString("destination");
        }
        // Entering the foreground state with the notification lets playback keep running after the
        // activity is gone.
        startForeground(NOTIFICATION_ID, getCompatNotification());
        backgroundPlayer = new MusicPlayer();
        WifiManager wifiManager = (WifiManager) getSystemService(Context.WIFI_SERVICE);
        // WIFI_MODE_FULL keeps the Wi-Fi radio fully active; the tag string only labels the lock.
        wifiLock = wifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "mPlayerLock");
        wifiLock.acquire();
        // The link must be set first, because initializeMediaPlayer reads it as the data source.
        backgroundPlayer.setStreamLink(streamLink);
        backgroundPlayer.initializeMediaPlayer();
        // The partial wake lock keeps the CPU running while the screen is off; it applies to the
        // MediaPlayer instance that exists now.
        backgroundPlayer.setWakeMode(getApplicationContext(), PowerManager.PARTIAL_WAKE_LOCK);
        if (backgroundThread != null) {
            Thread moribund = backgroundThread;
            backgroundThread = null;
            moribund.interrupt();
        }
        backgroundThread = new Thread(new Runnable() {
            @Override
            public void run() {
                backgroundPlayer.musicPlayerPlay();
            }
        });
        // The player was created just above, so it reports not playing and the thread is started.
        if (!backgroundPlayer.isPlaying()) {
            backgroundThread.start();
        }
        // Returns no binder; the activity binds only to keep the service alive and never calls
        // into it.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // START_REDELIVER_INTENT asks the system to recreate the service with the last start
        // intent if it is killed; the stream itself is set up only in onBind.
        return START_REDELIVER_INTENT;
    }
}
