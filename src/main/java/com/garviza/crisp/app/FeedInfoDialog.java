/*
 * A dialog fragment whose only state is the feed URL in its arguments bundle, which lets the
 * no-argument constructor rebuild it after the fragment manager recreates it. On view creation it
 * looks the podcast up in PodcastStore, first by URL and then by id, and fills four text views
 * from the stored row and its items.
 */
package com.garviza.crisp.app;

import android.os.Bundle;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.garviza.crisp.app.core.data.PodcastStore;
import com.garviza.crisp.app.podcast.feeds.Podcast;

/**
 * Shows a stored podcast's title, feed URL, description and number of episodes.
 */
public class FeedInfoDialog extends DialogFragment {
    /** For the fragment manager's restore; the URL comes back from the arguments. */
    public FeedInfoDialog() {
    }

    public FeedInfoDialog(String feedUrl, AudioUtil.FeedOpenListener listener) {
        Bundle args = new Bundle();
        args.putString("feedUrl", feedUrl);
        setArguments(args);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_feed_info, container, false);
        String feedUrl = requireArguments().getString("feedUrl");
        // For a URL that is not stored, findIdByUrl gives 0, and findById finds no row with that
        // id and returns null. Only the URL line is then filled.
        Podcast podcast = PodcastStore.findById(PodcastStore.findIdByUrl(feedUrl));
        ((TextView) root.findViewById(R.id.feed_info_url)).setText(feedUrl);
        if (podcast != null) {
            // The description falls back to an empty string so that Html.fromHtml always gets
            // text, even when the feed had no description.
            String description = podcast.getDescription() != null ? podcast.getDescription() : "";
            ((TextView) root.findViewById(R.id.feed_info_title)).setText(podcast.getTitle());
            ((TextView) root.findViewById(R.id.feed_info_description))
                    .setText(Html.fromHtml(description, Html.FROM_HTML_MODE_COMPACT));
            ((TextView) root.findViewById(R.id.feed_info_episodes)).setText(
                    getString(R.string.feed_info_episodes, podcast.getItems().size()));
        }
        return root;
    }
}
