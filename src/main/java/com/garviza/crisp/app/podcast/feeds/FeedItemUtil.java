/*
 * Finds an item's position in a list by its id.
 */
package com.garviza.crisp.app.podcast.feeds;

import java.util.List;

public class FeedItemUtil {
    /**
     * The index of the item with this id, or -1.
     */
    public static int indexOfItemId(List<FeedItem> items, long id) {
        // Linear scan; with duplicate ids the first match wins.
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId() == id) {
                return i;
            }
        }
        return -1;
    }
}
