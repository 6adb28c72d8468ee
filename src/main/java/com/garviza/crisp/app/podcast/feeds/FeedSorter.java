/*
 * Builds a comparator from a numeric sort order and sorts item lists in place with it.
 */
package com.garviza.crisp.app.podcast.feeds;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Sort orders: 0 newest first, 1 oldest first, 2 title A-Z; any other value newest first.
 * Items without a date or title come first in ascending orders.
 */
public class FeedSorter {
    private final Comparator<FeedItem> comparator;

    private FeedSorter(Comparator<FeedItem> comparator) {
        this.comparator = comparator;
    }

    public static FeedSorter forSortOrder(int sortOrder) {
        // Nulls sort first here, and reversed flips that too, so newest first puts undated items
        // last.
        Comparator<FeedItem> oldestFirst = Comparator.comparing(FeedItem::getPubDate,
                Comparator.nullsFirst(Comparator.naturalOrder()));
        switch (sortOrder) {
            case 1:
                return new FeedSorter(oldestFirst);
            case 2:
                return new FeedSorter(Comparator.comparing(FeedItem::getTitle,
                        Comparator.nullsFirst(String.CASE_INSENSITIVE_ORDER)));
            default:
                return new FeedSorter(oldestFirst.reversed());
        }
    }

    public void sort(List<FeedItem> items) {
        // Sorts in place, so the list must be modifiable; Collections.sort is stable, so equal
        // items keep their current order.
        Collections.sort(items, comparator);
    }
}
