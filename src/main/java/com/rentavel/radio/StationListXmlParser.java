/*
 * Turns the station feed stream into a list of title/link items in feed order. parse checks that
 * the root element is rss, then passes each channel element to readChannel. readChannel adds one
 * Item per item child, built by readItem. At each of these levels any other element goes to skip,
 * which consumes it along with all its descendants. Each reading loop ends at the END_TAG that
 * closes its own element, so a reader must be called with the parser positioned on that element's
 * START_TAG.
 */
package com.rentavel.radio;

import android.util.Xml;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the station feed, shaped rss/channel/item with a title (station name) and a link (stream
 * URL) per item; tags it does not know are skipped with their children.
 */
public class StationListXmlParser {

    /**
     * Immutable result row; either field is null when the item had no such child.
     */
    public static class Item {
        public final String title;
        public final String link;

        private Item(String title, String link) {
            this.title = title;
            this.link = link;
        }
    }

    public List<Item> parse(InputStream in) throws XmlPullParserException, IOException {
        XmlPullParser parser = Xml.newPullParser();
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
        parser.setInput(in, null);
        // Moves past the prolog to the first start tag, so require fails with
        // XmlPullParserException unless the root is rss.
        parser.nextTag();
        parser.require(XmlPullParser.START_TAG, null, "rss");
        List<Item> items = new ArrayList<>();
        // Ends at </rss>; text and other non-start events between children are passed over, and
        // items from several channel elements all go into the same list.
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("channel")) {
                readChannel(parser, items);
            } else {
                skip(parser);
            }
        }
        return items;
    }

    private void readChannel(XmlPullParser parser, List<Item> items) throws XmlPullParserException, IOException {
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("item")) {
                items.add(readItem(parser));
            } else {
                skip(parser);
            }
        }
    }

    private Item readItem(XmlPullParser parser) throws XmlPullParserException, IOException {
        String title = null;
        String link = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }
            if (parser.getName().equals("title")) {
                // nextText leaves the parser on </title>, so the loop's next() reaches the
                // following sibling; a repeated title or link overwrites the earlier one.
                title = parser.nextText();
            } else if (parser.getName().equals("link")) {
                link = parser.nextText();
            } else {
                skip(parser);
            }
        }
        return new Item(title, link);
    }

    private void skip(XmlPullParser parser) throws XmlPullParserException, IOException {
        // Called on a START_TAG; depth counts open elements, e.g. for <a><b/></a> it goes 1, then
        // 2 at <b>, 1 at </b> and 0 at </a>, leaving the parser on </a> as the caller's loop
        // expects.
        int depth = 1;
        while (depth != 0) {
            switch (parser.next()) {
                case XmlPullParser.END_TAG:
                    depth--;
                    break;
                case XmlPullParser.START_TAG:
                    depth++;
                    break;
            }
        }
    }
}
