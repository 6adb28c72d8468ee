/*
 * Turns a feed URL into stored data. fetch downloads the document with OkHttp, always from the
 * network, and parse walks it with a namespace-aware pull parser to build a Podcast holding
 * FeedItems. PodcastStore.save then merges that into the database and returns the id. refresh runs
 * the same fetch on an RxJava io thread and announces the result with FeedUpdatedEvent. The small
 * helpers turn feed text into dates, durations and sizes, giving null or 0 instead of throwing.
 */
package com.garviza.crisp.app.core.data;

import android.content.Context;
import android.util.Log;
import android.util.Xml;

import com.garviza.crisp.app.base.net.NetModule;
import com.garviza.crisp.app.podcast.feeds.FeedItem;
import com.garviza.crisp.app.podcast.feeds.FeedMedia;
import com.garviza.crisp.app.podcast.feeds.FeedUpdatedEvent;
import com.garviza.crisp.app.podcast.feeds.Podcast;

import org.greenrobot.eventbus.EventBus;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.io.InputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import io.reactivex.schedulers.Schedulers;
import okhttp3.CacheControl;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Downloads RSS 2.0 feeds and stores them through PodcastStore.
 */
public class FeedRefresher {
    /**
     * Namespace of the iTunes podcast tags read below (image and duration).
     */
    private static final String ITUNES = "http://www.itunes.com/dtds/podcast-1.0.dtd";

    /**
     * Fetches the podcast's feed on an io thread, stores new and changed items and posts
     * FeedUpdatedEvent. Failures are logged. force changes nothing: fetch always asks the server.
     */
    public static void refresh(Context context, Podcast podcast, boolean force) {
        // The URL is read on the caller's thread, before the task is scheduled.
        String feedUrl = podcast.getFeedUrl();
        Schedulers.io().scheduleDirect(() -> {
            try {
                // The event carries the podcast id that fetch returns.
                EventBus.getDefault().post(new FeedUpdatedEvent(fetch(feedUrl)));
            } catch (Exception e) {
                // Network, HTTP, parse and database failures all end here, and subscribers then
                // get no event.
                Log.e("FeedRefresher", "Refreshing " + feedUrl + " failed", e);
            }
        });
    }

    /**
     * Downloads, parses and stores the feed at feedUrl (blocking) and returns the podcast's id.
     * Nothing is stored when the URL is bad, the server fails or the document is not RSS.
     */
    public static long fetch(String feedUrl) throws IOException, XmlPullParserException {
        // Always from the server: a refresh must not get the cached copy.
        Request request = new Request.Builder().url(feedUrl)
                .cacheControl(CacheControl.FORCE_NETWORK).build();
        // try-with-resources closes the response and its body stream whether parsing succeeds or
        // throws.
        try (Response response = NetModule.getClient().newCall(request).execute()) {
            // Any status outside 2xx, such as 404, throws before anything is parsed.
            if (!response.isSuccessful()) {
                throw new IOException("HTTP " + response.code() + " for " + feedUrl);
            }
            // The whole feed is parsed from the stream before save is called, so a parse error
            // leaves the database untouched.
            return PodcastStore.save(parse(feedUrl, response.body().byteStream()));
        }
    }

    static Podcast parse(String feedUrl, InputStream in) throws IOException, XmlPullParserException {
        XmlPullParser parser = Xml.newPullParser();
        // Needed so that getNamespace separates plain RSS tags (empty namespace) from iTunes ones.
        parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, true);
        // A null encoding lets the parser detect it from the XML declaration or the bytes.
        parser.setInput(in, null);
        // Depth 2 is <channel>, 3 its children (<item>, <image>, ...), 4 theirs.
        Map<String, String> channel = null;
        // Non-null only between an <item> start tag and its end tag; it collects that item's
        // fields under fixed keys.
        Map<String, String> item = null;
        // The current depth-3 element of the channel, so that depth-4 children can tell
        // <image><url> apart from other children; iTunes tags set it to null.
        String section = null;
        List<FeedItem> items = new ArrayList<>();
        for (int event = parser.getEventType(); event != XmlPullParser.END_DOCUMENT;
             event = parser.next()) {
            int depth = parser.getDepth();
            // An END_TAG reports the depth of the element it closes. This check runs before end
            // tags are skipped below, and finishes an item only when one is open.
            if (event == XmlPullParser.END_TAG && depth == 3 && item != null) {
                FeedItem feedItem = toItem(item);
                if (feedItem != null) {
                    items.add(feedItem);
                }
                item = null;
            }
            if (event != XmlPullParser.START_TAG) {
                continue;
            }
            String name = parser.getName();
            // With namespace processing on, an unprefixed RSS tag has the empty namespace.
            boolean rss = parser.getNamespace().isEmpty();
            boolean itunes = ITUNES.equals(parser.getNamespace());
            // Only a <channel> directly under the root starts collecting; tags before it, and any
            // tag shallower than depth 3, are ignored.
            if (depth == 2 && rss && name.equals("channel")) {
                channel = new HashMap<>();
            } else if (channel == null || depth < 3) {
                continue;
            }
            if (depth == 3) {
                section = rss ? name : null;
                if (rss && name.equals("item")) {
                    item = new HashMap<>();
                } else if (rss && (name.equals("title") || name.equals("description"))) {
                    // nextText leaves the parser on this tag's END_TAG, which the loop's next()
                    // then steps past, so the depth-3 end check never sees it.
                    channel.put(name, parser.nextText().trim());
                } else if (itunes && name.equals("image")) {
                    // Kept under its own key and used only when the channel has no RSS
                    // <image><url>.
                    channel.put("itunes:image", parser.getAttributeValue(null, "href"));
                }
            } else if (depth == 4 && "image".equals(section) && rss && name.equals("url")) {
                channel.put("image", parser.nextText());
            } else if (depth == 4 && item != null) {
                if (rss && name.equals("enclosure")) {
                    // Both values are attributes and are null when missing; a second enclosure in
                    // the same item overwrites the first.
                    item.put("enclosure", parser.getAttributeValue(null, "url"));
                    item.put("length", parser.getAttributeValue(null, "length"));
                } else if (rss && (name.equals("guid") || name.equals("title")
                        || name.equals("link") || name.equals("pubDate"))) {
                    item.put(name, parser.nextText().trim());
                } else if (itunes && name.equals("image")) {
                    item.put("image", parser.getAttributeValue(null, "href"));
                } else if (itunes && name.equals("duration")) {
                    item.put("duration", parser.nextText());
                }
            }
        }
        // Without a depth-2 RSS <channel>, for example in an HTML page, the fetch fails here and
        // nothing is stored.
        if (channel == null) {
            throw new IOException("Not an RSS feed: " + feedUrl);
        }
        String imageUrl = channel.get("image") != null ? channel.get("image")
                : channel.get("itunes:image");
        // Id 0 and a null sort order stand until storage, because save finds the real row by URL.
        // A feed with no title is titled with its URL.
        Podcast podcast = new Podcast(0, channel.getOrDefault("title", feedUrl), feedUrl,
                channel.get("description"), imageUrl, null);
        podcast.setItems(items);
        return podcast;
    }

    /**
     * The guid falls back to the enclosure URL, then the link; an item with none is skipped.
     */
    private static FeedItem toItem(Map<String, String> item) {
        String guid = item.get("guid");
        // An empty <guid/> counts as missing.
        if (guid == null || guid.isEmpty()) {
            guid = item.get("enclosure") != null ? item.get("enclosure") : item.get("link");
        }
        if (guid == null || guid.isEmpty()) {
            return null;
        }
        FeedMedia media = null;
        // Only items with an enclosure get media; a missing or malformed length or duration
        // becomes 0.
        if (item.get("enclosure") != null) {
            media = new FeedMedia(0, item.get("enclosure"), parseLong(item.get("length")), false,
                    parseDuration(item.get("duration")));
        }
        // The item id stays 0 until stored, and the link back to the podcast is left null.
        return new FeedItem(0, guid, item.get("title"), parseDate(item.get("pubDate")),
                item.get("image"), null, media);
    }

    /**
     * An RFC 822 date, with or without the day of the week, e.g. "Tue, 5 Mar 2024 10:00:00 GMT";
     * null if absent or unreadable.
     */
    static Date parseDate(String text) {
        if (text == null) {
            return null;
        }
        // Drops everything up to the first comma, which removes the weekday. Without a comma,
        // indexOf gives -1 and the whole text is kept.
        String date = text.substring(text.indexOf(',') + 1).trim();
        try {
            // A new format per call, since SimpleDateFormat is not thread-safe and refreshes can
            // run on several io threads. Locale.US keeps English month names on any device.
            return new SimpleDateFormat("d MMM yyyy HH:mm:ss Z", Locale.US).parse(date);
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * itunes:duration as seconds ("3725") or [hh:]mm:ss ("1:02:05"), in milliseconds; 0 if absent
     * or unreadable.
     */
    static int parseDuration(String text) {
        if (text == null) {
            return 0;
        }
        double seconds = 0;
        try {
            // Each part multiplies the total so far by 60. For "1:02:05" the total goes 1, then
            // 62, then 3725 seconds, which is 3,725,000 ms. An empty or non-numeric part throws
            // and gives 0.
            for (String part : text.trim().split(":")) {
                seconds = seconds * 60 + Double.parseDouble(part);
            }
        } catch (NumberFormatException e) {
            return 0;
        }
        // Fractional seconds survive as milliseconds. A double too large for int saturates at
        // Integer.MAX_VALUE, about 596 hours.
        return (int) (seconds * 1000);
    }

    private static long parseLong(String text) {
        try {
            // A blank or non-numeric length gives 0, which save treats as no size given.
            return text == null ? 0 : Long.parseLong(text.trim());
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
