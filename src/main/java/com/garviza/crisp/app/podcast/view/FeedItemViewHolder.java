/*
 * Renders one episode row. bind fills the title, the podcast name as a cover placeholder, the
 * publication date with spoken text, a queue icon, reduced opacity for played items, a play or
 * pause button, the duration, the file size and the cover. Whether the button shows play or pause
 * comes from an item id stored in the "FragmentPodcast" shared preferences, and button clicks go
 * to the activity's listener. The file size may be fetched in the background. shownMedia records
 * the media of the latest bind so that late size results for earlier items are ignored. Selection
 * persists across binds and picks the container background.
 */
package com.garviza.crisp.app.podcast.view;

import android.app.Activity;
import android.content.SharedPreferences;
import android.text.Layout;
import android.text.format.Formatter;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.RecyclerView;

import com.joanzapata.iconify.Iconify;
import com.garviza.crisp.app.ActivityMain;
import com.garviza.crisp.app.R;
import com.garviza.crisp.app.podcast.feeds.FeedItem;
import com.garviza.crisp.app.podcast.feeds.FeedMedia;
import com.garviza.crisp.app.core.storage.MediaSizeLoader;
import com.garviza.crisp.app.core.util.CoverLoader;
import com.garviza.crisp.app.core.util.CoverUrls;
import com.garviza.crisp.app.core.util.DurationFormat;
import com.garviza.crisp.app.core.util.PubDateFormat;

public class FeedItemViewHolder extends RecyclerView.ViewHolder {
    public final View container;
    public final ImageView dragHandle;
    public final View secondaryAction;
    public final ImageView secondaryIcon;
    public final ImageView playlistIcon;
    public final CardView coverHolder;
    private final TextView placeholderView;
    private final ImageView coverView;
    private final TextView titleView;
    private final TextView pubDateView;
    private final TextView durationView;
    private final TextView sizeView;
    private final ActivityMain activity;
    private final View leftPadding;
    private boolean selected = false;
    /**
     * Holds the media of the latest bind, or null if that item had none. Size callbacks compare
     * against it by reference.
     */
    private FeedMedia shownMedia;

    public FeedItemViewHolder(ActivityMain activity, ViewGroup parent) {
        super(LayoutInflater.from(activity).inflate(
                R.layout.feed_item, parent, false));
        this.activity = activity;

        container = itemView.findViewById(R.id.feed_item_container);
        dragHandle = itemView.findViewById(R.id.drag_handle);
        placeholderView = itemView.findViewById(R.id.txtvPlaceholder);
        coverView = itemView.findViewById(R.id.imgvCover);
        titleView = itemView.findViewById(R.id.txtvTitle);
        // Full hyphenation lets long titles wrap inside words instead of only at spaces.
        titleView.setHyphenationFrequency(Layout.HYPHENATION_FREQUENCY_FULL);
        pubDateView = itemView.findViewById(R.id.txtvPubDate);
        durationView = itemView.findViewById(R.id.txtvDuration);
        playlistIcon = itemView.findViewById(R.id.ivInPlaylist);
        sizeView = itemView.findViewById(R.id.size);
        TextView separatorIcons = itemView.findViewById(R.id.separatorIcons);
        secondaryAction = itemView.findViewById(R.id.secondaryActionButton);
        secondaryIcon = itemView.findViewById(R.id.secondaryActionIcon);
        coverHolder = itemView.findViewById(R.id.coverHolder);
        leftPadding = itemView.findViewById(R.id.left_padding);
        // Tagging the root with this holder lets code that has only the item view get back to the
        // holder.
        itemView.setTag(this);
    }

    private void bindDuration(FeedMedia media) {
        // A duration of zero or less hides the view, but its text and description are still set.
        durationView.setVisibility(media.getDuration() > 0 ? View.VISIBLE
                : View.GONE);
        durationView.setText(DurationFormat.format(media.getDuration()));
        durationView.setContentDescription(activity.getString(R.string.chapter_duration,
                DurationFormat.formatForAccessibility(this.activity, media.getDuration())));
        // display file sizes from item feeds
        if (media.getSize() > 0) {
            sizeView.setText(Formatter.formatShortFileSize(this.activity, media.getSize()));
        } else if (!media.isSizeChecked()) {
            sizeView.setText("{fa-spinner}");
            Iconify.addIcons(sizeView);
            // request the size of the file; a result that comes after the holder was rebound to
            // another item is dropped
            MediaSizeLoader.load(media)
                    .subscribe(size -> { if (media == shownMedia) onSizeLoaded(size); },
                            error -> { if (media == shownMedia) onSizeError(error); });
        } else {
            // The size was already checked and is still not positive, so the field stays empty
            // instead of showing a spinner again.
            sizeView.setText("");
        }
    }

    private boolean isPlaying(FeedItem item) {
        SharedPreferences prefs = activity.getSharedPreferences("FragmentPodcast", Activity.MODE_PRIVATE);
        // With nothing stored, the default 0 is compared, so only an item whose id is 0 would then
        // count as playing.
        long itemIDPlaying = prefs.getLong("FeedItemInPlaying", 0);

        if (itemIDPlaying == item.getId()) {
            return true;
        } else {
            return false;
        }
    }

    private void onSizeLoaded(Long size) {
        // A loaded size of zero or less leaves the field blank rather than formatting it as a
        // size.
        if (size > 0) {
            sizeView.setText(Formatter.formatShortFileSize(activity, size));
        } else {
            sizeView.setText("");
        }
    }

    private void onSizeError(Throwable error) {
        // The spinner is replaced with empty text and the stack trace is logged, so a failed
        // lookup shows no size.
        sizeView.setText("");
        Log.e("FeedItemsViewHolder", Log.getStackTraceString(error));
    }

    private void updateBackground() {
        if (selected) {
            container.setBackgroundResource(R.drawable.bg_round_corner_blue);
        } else {
            container.setBackgroundResource(R.drawable.bg_round_corner);
        }
    }

    public void bind(FeedItem item) {
        placeholderView.setText(item.getPodcast().getTitle());
        titleView.setText(item.getTitle());
        leftPadding.setContentDescription(item.getTitle());
        pubDateView.setText(PubDateFormat.format(activity, item.getPubDate()));
        pubDateView.setContentDescription(PubDateFormat.formatForAccessibility(activity, item.getPubDate()));
        playlistIcon.setVisibility(item.isTagged("Queue") ? View.VISIBLE : View.GONE);
        // Played items are drawn at half opacity; others are reset to full opacity because holders
        // are reused.
        itemView.setAlpha(item.isPlayed() ? 0.5f : 1.0f);

        boolean mediaIsPlaying = isPlaying(item);

        // The playing flag decides the class: true gives PauseAction, false gives PlayAction.
        final PlaybackAction secAction = PlaybackAction.create(item, true, mediaIsPlaying);
        secAction.bind(secondaryAction, secondaryIcon, activity);
        // The button is made non-focusable so that it does not take focus away from the row.
        secondaryAction.setFocusable(false);
        // Setting the listener after bind still works because onAction reads the listener field
        // only at click time.
        secAction.setListener(activity.getListener());

        // Items without media clear the duration and size that a previous item left.
        shownMedia = item.getMedia();
        if (item.getMedia() != null) {
            bindDuration(item.getMedia());
        } else {
            durationView.setVisibility(View.GONE);
            sizeView.setText("");
        }

        // The cover loads only while its holder is visible. The item's own image is tried first,
        // then the podcast image as a fallback, with the podcast name shown as the placeholder.
        if (coverHolder.getVisibility() == View.VISIBLE) {
            CoverLoader iconLoader = new CoverLoader(activity);
            iconLoader.withUri(CoverUrls.forItem(item));
            iconLoader.withFallbackUri(item.getPodcast().getImageUrl());
            iconLoader.withPlaceholderView(placeholderView);
            iconLoader.withCoverView(coverView);
            iconLoader.load();
        }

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
