/*
 * Finds an episode's download size once and shares it. A known or already-checked size returns at
 * once. Otherwise one HEAD request on an io thread yields a byte count, which goes to
 * PodcastStore, into this FeedMedia, and out to EventBus subscribers as a one-item FeedItemsEvent.
 */
package com.garviza.crisp.app.core.storage;

import com.garviza.crisp.app.base.net.NetModule;
import com.garviza.crisp.app.core.data.PodcastStore;
import com.garviza.crisp.app.podcast.feeds.FeedItemsEvent;
import com.garviza.crisp.app.podcast.feeds.FeedMedia;

import org.greenrobot.eventbus.EventBus;

import java.util.Collections;

import io.reactivex.Single;
import io.reactivex.android.schedulers.AndroidSchedulers;
import io.reactivex.schedulers.Schedulers;
import okhttp3.Request;
import okhttp3.Response;

public class MediaSizeLoader {
    /**
     * The media's size in bytes, delivered on the UI thread: the known one if it is above 0 or
     * was checked before, else the Content-Length of an HTTP HEAD request (0 when the server gives
     * none), which is stored and marked as checked, and its item posted in a FeedItemsEvent. A
     * failed request stores nothing.
     */
    public static Single<Long> load(FeedMedia media) {
        return Single.fromCallable(() -> {
            // The sizeChecked flag keeps a server that sent no length from being asked again on
            // every call, since its stored size stays 0.
            if (media.getSize() > 0 || media.isSizeChecked()) {
                return media.getSize();
            }
            Request request = new Request.Builder().url(media.getUrl()).head().build();
            long size = 0;
            // try-with-resources closes the response, so its connection is released even when the
            // header is missing or the status is not successful.
            try (Response response = NetModule.getClient().newCall(request).execute()) {
                String length = response.header("Content-Length");
                if (response.isSuccessful() && length != null) {
                    // trim tolerates spaces around the number; a value that is not a number throws
                    // here, ending the Single with that error before the store write.
                    size = Long.parseLong(length.trim());
                }
            }
            PodcastStore.setMediaSize(media.getItemId(), size);
            media.setCheckedSize(size);
            // The post comes only after the store write and setCheckedSize, so handlers never see
            // the event before this FeedMedia holds the new size.
            EventBus.getDefault().post(new FeedItemsEvent(Collections.singletonList(media.getItem())));
            return size;
        }).subscribeOn(Schedulers.io()).observeOn(AndroidSchedulers.mainThread());
    }
}
