/*
 * Reads a feed URL from the dialog and rejects an empty one with an inline error. Otherwise it
 * fetches and stores the feed off the main thread through FeedRefresher.fetch and announces the
 * change with FeedListChangedEvent. On success the returned podcast id goes to a FeedOpenListener
 * and the dialog closes. On failure an error shows and the button is enabled again. The pending
 * request is disposed when the view is destroyed, so no result arrives after its views are gone.
 */
package com.garviza.crisp.app;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.fragment.app.DialogFragment;

import com.garviza.crisp.app.core.data.FeedRefresher;
import com.garviza.crisp.app.podcast.feeds.FeedListChangedEvent;

import org.greenrobot.eventbus.EventBus;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.disposables.Disposable;
import io.reactivex.schedulers.Schedulers;

/**
 * Subscribes to the podcast feed whose URL the user enters, then opens it.
 */
public class SearchDialog extends DialogFragment {
    private AudioUtil.FeedOpenListener listener;
    /**
     * Null until the first subscribe tap; it holds the latest request so that onDestroyView can
     * cancel it.
     */
    private Disposable subscribeDisposable;

    /** For the fragment manager's restore; the listener is then the parent fragment. */
    public SearchDialog() {
    }

    public SearchDialog(AudioUtil.FeedOpenListener listener) {
        this.listener = listener;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.dialog_search, container, false);
        EditText urlInput = root.findViewById(R.id.feed_url_input);
        TextView errorText = root.findViewById(R.id.search_error);
        Button subscribeButton = root.findViewById(R.id.subscribe_button);
        subscribeButton.setOnClickListener(v -> {
            // Surrounding spaces are trimmed, so a URL made only of blanks counts as empty.
            String url = urlInput.getText().toString().trim();
            if (url.isEmpty()) {
                errorText.setText(R.string.search_empty_url);
                errorText.setVisibility(View.VISIBLE);
                return;
            }
            errorText.setVisibility(View.GONE);
            // The button stays disabled while a request runs, so repeated taps cannot start
            // several fetches. Only the error path enables it again, because success dismisses the
            // dialog.
            subscribeButton.setEnabled(false);
            // fetch blocks on the network and the database, so it runs on an io thread. The event
            // is posted from that thread, before the id is handed to the main thread.
            subscribeDisposable = Single.fromCallable(() -> {
                long feedId = FeedRefresher.fetch(url);
                EventBus.getDefault().post(new FeedListChangedEvent());
                return feedId;
            }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread())
                    .subscribe(this::onSubscribed, e -> {
                        errorText.setText(R.string.search_failed);
                        errorText.setVisibility(View.VISIBLE);
                        subscribeButton.setEnabled(true);
                    });
        });
        return root;
    }

    private void onSubscribed(long feedId) {
        AudioUtil.FeedOpenListener opener =
                listener != null ? listener : (AudioUtil.FeedOpenListener) getParentFragment();
        opener.onFeedOpened(feedId);
        dismiss();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (subscribeDisposable != null) {
            subscribeDisposable.dispose();
        }
    }
}
