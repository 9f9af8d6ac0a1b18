/*
 * Feeds the parser an in-memory rss document and checks that only item elements directly inside
 * channel become stations, in document order.
 */
package com.rentavel.radio;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.List;

/**
 * Robolectric supplies Android's Xml.newPullParser.
 */
@RunWith(RobolectricTestRunner.class)
public class StationListXmlParserTest {

    @Test
    public void keepsFeedOrderAndSkipsUnknownTagsWithTheirChildren() throws Exception {
        // The item under head, the link inside guid and the item under extra all sit inside
        // skipped elements, so none may appear; the channel's own title is skipped too, and the
        // second item puts link before title to show that order within an item does not matter.
        String feed = "<rss><head><item><title>Not a station</title></item></head><channel>"
                + "<title>House</title>"
                + "<item><title>First</title><guid><link>http://wrong</link></guid><link>http://one</link></item>"
                + "<extra><item><title>Hidden</title></item></extra>"
                + "<item><link>http://two</link><title>Second</title></item>"
                + "</channel></rss>";

        List<StationListXmlParser.Item> items = new StationListXmlParser()
                .parse(new ByteArrayInputStream(feed.getBytes(StandardCharsets.UTF_8)));

        assertEquals(2, items.size());
        assertEquals("First", items.get(0).title);
        assertEquals("http://one", items.get(0).link);
        assertEquals("Second", items.get(1).title);
        assertEquals("http://two", items.get(1).link);
    }
}
