/*
 * Shows one podcast as a grid cell inflated from feed_grid_item. bind puts the title on the text
 * view and uses it as the cover's description. It then starts a cover load in which the title view
 * serves as the placeholder, and it reapplies the background. The selected flag lives in the
 * holder, not the podcast, so a recycled holder keeps its selection across bind calls until
 * setSelected changes it.
 */
package com.garviza.crisp.app.podcast.view;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.garviza.crisp.app.ActivityMain;
import com.garviza.crisp.app.R;
import com.garviza.crisp.app.podcast.feeds.Podcast;
import com.garviza.crisp.app.core.util.CoverLoader;

import jp.shts.android.library.TriangleLabelView;

public class FeedGridViewHolder extends RecyclerView.ViewHolder {

    /**
     * Replaced with a new loader on each bind, so it always belongs to the most recently bound
     * podcast.
     */
    public CoverLoader imageLoader;
    public TextView titleView;
    public ImageView coverView;
    public TriangleLabelView countView;
    /**
     * bind does not reset this flag; it only redraws the background that matches it.
     */
    private boolean selected = false;
    private final ActivityMain activity;

    public FeedGridViewHolder(ActivityMain activity, ViewGroup parent) {
        super(LayoutInflater.from(activity).inflate(
                R.layout.feed_grid_item, parent, false));
        this.activity = activity;

        titleView = itemView.findViewById(R.id.txtvTitle);
        coverView = itemView.findViewById(R.id.imgvCover);
        countView = itemView.findViewById(R.id.triangleCountView);
        // The corner is set once here because the label view is reused for every podcast this
        // holder shows.
        countView.setCorner(TriangleLabelView.Corner.TOP_LEFT);
    }

    private void updateBackground() {
        if (selected) {
            itemView.setBackgroundResource(R.drawable.bg_round_corner_purple);
        } else {
            itemView.setBackgroundResource(R.drawable.bg_round_corner);
        }
    }

    public void bind(Podcast podcast) {
        titleView.setText(podcast.getTitle());
        coverView.setContentDescription(podcast.getTitle());

        // Visibility is reset on every bind, so what an earlier bind or load left on this reused
        // holder does not carry over.
        titleView.setVisibility(View.VISIBLE);
        coverView.setVisibility(View.VISIBLE);

        imageLoader = new CoverLoader(activity);
        imageLoader.withUri(podcast.getImageUrl());
        imageLoader.withPlaceholderView(titleView);
        imageLoader.withCoverView(coverView);
        imageLoader.load();

        updateBackground();
    }

    public void setSelected(boolean selected) {
        // An unchanged state returns early and skips reloading the background drawable.
        if (this.selected == selected) {
            return;
        }
        this.selected = selected;
        updateBackground();
    }

}
