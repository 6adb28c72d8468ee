/*
 * Adapts a FeedProvider to a RecyclerView grid. The count and each Podcast are asked of the
 * provider on demand, and each cell is a FeedGridViewHolder bound to its podcast. Both a tap and a
 * long press report the podcast's id to the FeedOpenListener. The adapter keeps no copy of the
 * list, so when the provider's data changes the owner must notify the adapter for the grid to
 * follow.
 */
package com.garviza.crisp.app;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garviza.crisp.app.podcast.feeds.Podcast;
import com.garviza.crisp.app.podcast.view.FeedGridViewHolder;

/**
 * The grid of subscribed podcasts. A tap opens the podcast; a long press opens it too and lets
 * the context menu registered on the grid show.
 */
public class FeedAdapter extends RecyclerView.Adapter<FeedGridViewHolder> {
    public interface FeedProvider {
        int getCount();

        Podcast getItem(int position);
    }

    private final ActivityMain activity;
    private final FeedProvider provider;
    private final AudioUtil.FeedOpenListener listener;

    public FeedAdapter(ActivityMain activity, FeedProvider provider,
                       AudioUtil.FeedOpenListener listener) {
        this.activity = activity;
        this.provider = provider;
        this.listener = listener;
    }

    @NonNull
    @Override
    public FeedGridViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FeedGridViewHolder(activity, parent);
    }

    @Override
    public void onBindViewHolder(@NonNull FeedGridViewHolder holder, int position) {
        Podcast podcast = provider.getItem(position);
        holder.bind(podcast);
        // The lambda captures this position's podcast, so a recycled holder gets fresh listeners
        // on every bind and never opens a stale podcast.
        holder.itemView.setOnClickListener(v -> listener.onFeedOpened(podcast.getId()));
        holder.itemView.setOnLongClickListener(v -> {
            listener.onFeedOpened(podcast.getId());
            // Returning false leaves the long press unhandled; returning true would keep the view
            // from going on to show its context menu.
            return false;
        });
    }

    @Override
    public int getItemCount() {
        return provider.getCount();
    }

    @Override
    public int getItemViewType(int position) {
        // There is a single view type; the resource id serves only as a unique int.
        return R.id.view_type_feed;
    }
}
