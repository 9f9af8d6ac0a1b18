package com.rentavel.radio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.net.URL;

/** Needs stubs/start: reads the stand-in Icecast server's streams. */
public class IcyStreamMetaTest {

    /**
     * A new object per URL, so no title carries over between streams.
     */
    private static String[] artistAndTitle(String url) throws Exception {
        IcyStreamMeta meta = new IcyStreamMeta();
        meta.setStreamUrl(new URL(url));
        meta.refreshMeta();
        return new String[] {meta.getArtist(), meta.getTitle()};
    }

    @Test
    public void splitsTheStreamTitleAtTheFirstDashAndIsNeverNull() throws Exception {
        // Expected as "artist|title"; the stream title is split at " - ".
        assertEquals("Kelp Harbor|Low Sun", String.join("|", artistAndTitle("http://localhost:8000/station2.mp3")));
        // No " - ": the whole stream title is the title.
        assertEquals("|untagged-mix", String.join("|", artistAndTitle("http://localhost:8000/station3.mp3")));
        // No icy-metaint header: no stream title at all.
        assertEquals("|", String.join("|", artistAndTitle("http://localhost:8011/house.xml")));
    }
}
