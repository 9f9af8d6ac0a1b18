/*
 * Opens the player screen for a station and checks what it shows once the track data and artist
 * picture arrive from the local servers. openStation builds the intent the station list sends,
 * with link, name, source and destination, and PlaybackTest reuses it. NATIVE graphics mode
 * decodes real bitmaps, so their pixels can be read.
 */
package com.rentavel.radio;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Needs stubs/start: the station streams and the Last.fm stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class RadioActivityTest {

    static ActivityController<RadioActivity> openStation(String mount, String name) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), RadioActivity.class)
                .putExtra("stationStreamLink", "http://localhost:8000/" + mount + ".mp3")
                .putExtra("stationStreamName", name)
                .putExtra("intentSource", "stationlist")
                .putExtra("destination", "house");
        // setup runs create, start, resume and visible, so background work may already have
        // finished when it returns.
        return Robolectric.buildActivity(RadioActivity.class, intent).setup();
    }

    private static String text(RadioActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static Drawable picture(RadioActivity activity) {
        return ((ImageView) activity.findViewById(R.id.artistPictureView)).getDrawable();
    }

    /**
     * Fails with NullPointerException if the view has no drawable; the untagged test waits for a
     * BitmapDrawable whose bitmap is null.
     */
    private static Bitmap pictureBitmap(RadioActivity activity) {
        return ((BitmapDrawable) picture(activity)).getBitmap();
    }

    /**
     * Samples the middle pixel as an ARGB int, for comparison with a known colour of the expected
     * image.
     */
    private static int centrePixel(Bitmap bitmap) {
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    @Test
    public void showsTheTracksArtistTitleAndArtistPicture() {
        ActivityController<RadioActivity> controller = openStation("station1", "Tide FM");
        RadioActivity activity = controller.get();

        // stubs/artist_red.png, the stand-in's picture of Nova Tide; the picture task may finish
        // while the screen is set up.
        Eventually.until("the artist picture", () -> centrePixel(pictureBitmap(activity)) == 0xFFD32F2F);

        // Station1's stream title is split at its first " - " into this artist and title.
        assertEquals("Nova Tide", text(activity, R.id.artistView));
        assertEquals("Midnight Pulse", text(activity, R.id.titleView));
        controller.pause().stop().destroy();
    }

    @Test
    public void untaggedTrackSaysSoAndLoadsNoArtistPicture() {
        ActivityController<RadioActivity> controller = openStation("station3", "Untagged Mix");
        RadioActivity activity = controller.get();

        // Station3's stream title has no " - ", so its artist part is empty.
        Eventually.until("the track data message", () -> text(activity, R.id.isPlayingView).length() > 0);
        assertEquals("Can't load track data", text(activity, R.id.isPlayingView));
        // The stand-in doesn't know the (empty) artist: the picture task gets no picture to show.
        Eventually.until("the picture task", () -> pictureBitmap(activity) == null);
        controller.pause().stop().destroy();
    }
}
