package com.rentavel.radio;

import java.io.DataInputStream;
import java.io.IOException;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads the stream title that a SHOUTcast or Icecast stream carries in its audio ("Artist - Title").
 */
public class IcyStreamMeta {
    private static final Pattern STREAM_TITLE = Pattern.compile("StreamTitle='(.*?)';", Pattern.DOTALL);

    private URL streamUrl;
    private String streamTitle;

    public void setStreamUrl(URL streamUrl) {
        this.streamUrl = streamUrl;
        streamTitle = null;
    }

    /** Reads the first metadata block of the stream; a failed read leaves the title empty. */
    public void refreshMeta() throws IOException {
        // Set before the null check so the getters get "" rather than null after any failed or
        // header-less read, and do not read again; only setStreamUrl resets it to null.
        streamTitle = "";
        if (streamUrl == null) {
            throw new IOException("No stream URL");
        }
        URLConnection connection = streamUrl.openConnection();
        // Without this header the server sends no icy-metaint, and the title stays empty.
        connection.setRequestProperty("Icy-MetaData", "1");
        try (DataInputStream stream = new DataInputStream(connection.getInputStream())) {
            int metaInterval = connection.getHeaderFieldInt("icy-metaint", 0);
            if (metaInterval <= 0) {
                return;
            }
            // Skips the audio that comes before the first metadata block.
            stream.readFully(new byte[metaInterval]);
            // The length byte counts 16-byte units, e.g. 3 gives 48 bytes; 0 gives an empty block
            // and so an empty title.
            byte[] metadata = new byte[stream.readUnsignedByte() * 16];
            stream.readFully(metadata);
            Matcher matcher = STREAM_TITLE.matcher(new String(metadata, StandardCharsets.UTF_8));
            if (matcher.find()) {
                streamTitle = matcher.group(1);
            }
        }
    }

    /** The part of the stream title before the first " - ", or empty when there is none. */
    public String getArtist() throws IOException {
        String title = getStreamTitle();
        int separator = title.indexOf(" - ");
        return separator < 0 ? "" : title.substring(0, separator);
    }

    /** The part of the stream title after the first " - ", or the whole title when there is none. */
    public String getTitle() throws IOException {
        String title = getStreamTitle();
        int separator = title.indexOf(" - ");
        // 3 is the length of " - ".
        return separator < 0 ? title : title.substring(separator + 3);
    }

    private String getStreamTitle() throws IOException {
        if (streamTitle == null) {
            refreshMeta();
        }
        return streamTitle;
    }
}
