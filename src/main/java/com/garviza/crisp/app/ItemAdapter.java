/*
 * Lists a podcast's FeedItems and tracks one selection by item id. setItems swaps in a new list
 * and redraws every row, and each bind marks the row whose id equals selectedId. A tap stores the
 * new id, redraws and then tells the listener. Because selection is kept by id rather than by
 * position, it follows the item when the list is replaced or reordered.
 */
package com.garviza.crisp.app;

import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.garviza.crisp.app.podcast.feeds.FeedItem;
import com.garviza.crisp.app.podcast.view.FeedItemViewHolder;

import java.util.ArrayList;
import java.util.List;

/**
 * The items of the open podcast. Tapping a row selects it.
 */
public class ItemAdapter extends RecyclerView.Adapter<FeedItemViewHolder> {
    public interface OnItemSelectedListener {
        void onItemSelected(FeedItem item);
    }

    private final ActivityMain activity;
    private final OnItemSelectedListener listener;
    private List<FeedItem> items = new ArrayList<>();
    private long selectedId = 0;

    public ItemAdapter(ActivityMain activity, OnItemSelectedListener listener) {
        this.activity = activity;
        this.listener = listener;
    }

    public void setItems(List<FeedItem> items) {
        // The list is kept as given, not copied. Changing it later without calling setItems again
        // leaves the rows out of step with the data.
        this.items = items;
        notifyDataSetChanged();
    }

    @NonNull
    @Override
    public FeedItemViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new FeedItemViewHolder(activity, parent);
    }

    @Override
    public void onBindViewHolder(@NonNull FeedItemViewHolder holder, int position) {
        FeedItem item = items.get(position);
        holder.bind(item);
        holder.setSelected(item.getId() == selectedId);
        holder.itemView.setOnClickListener(v -> {
            // Rebinding every row also clears the previously selected one.
            selectedId = item.getId();
            notifyDataSetChanged();
            // The listener is called after the redraw is requested, with the tapped item itself.
            listener.onItemSelected(item);
        });
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // There is a single view type; the resource id is only a unique int.
        return R.id.view_type_feed_item;
    }
}
