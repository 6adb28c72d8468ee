/*
 * Fills a cover ImageView from the network, configured through chained with-setters and started by
 * load. load resets the views on the calling thread and downloads on an io thread, trying the
 * fallback URL only when the primary gives no bitmap. It then hands the bitmap back through the
 * Activity's UI thread. The view's tag holds the last loader started for it, which is how a stale
 * result is recognised and discarded.
 */
package com.garviza.crisp.app.core.util;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.garviza.crisp.app.base.net.NetModule;

import io.reactivex.schedulers.Schedulers;
import okhttp3.Request;
import okhttp3.Response;

/**
 * Loads a cover image into an ImageView. The placeholder text shows until an image arrives; with
 * no URL, or when neither URL gives an image, it stays.
 */
public class CoverLoader {
    /**
     * Used only to return to the UI thread with the decoded bitmap.
     */
    private final Activity activity;
    private String uri;
    private String fallbackUri;
    private TextView placeholderView;
    private ImageView coverView;

    public CoverLoader(Activity activity) {
        this.activity = activity;
    }

    public CoverLoader withUri(String uri) {
        this.uri = uri;
        return this;
    }

    public CoverLoader withFallbackUri(String fallbackUri) {
        this.fallbackUri = fallbackUri;
        return this;
    }

    public CoverLoader withPlaceholderView(TextView placeholderView) {
        this.placeholderView = placeholderView;
        return this;
    }

    public CoverLoader withCoverView(ImageView coverView) {
        this.coverView = coverView;
        return this;
    }

    /**
     * Downloads on an io thread. The cover view's tag names the loader it belongs to, so a load
     * for a recycled view's earlier item is dropped.
     */
    public void load() {
        // Both views must be set before load, since they are used directly here; as view calls,
        // these steps belong on the UI thread.
        coverView.setTag(this);
        // Clearing first keeps a recycled view from showing its previous item's cover while this
        // one downloads.
        coverView.setImageDrawable(null);
        placeholderView.setVisibility(View.VISIBLE);
        if (uri == null && fallbackUri == null) {
            return;
        }
        Schedulers.io().scheduleDirect(() -> {
            Bitmap image = download(uri);
            Bitmap cover = image != null ? image : download(fallbackUri);
            if (cover == null) {
                return;
            }
            activity.runOnUiThread(() -> {
                // Identity comparison: a later load on the same view has replaced the tag, so this
                // result no longer applies and the placeholder stays.
                if (coverView.getTag() == this) {
                    coverView.setImageBitmap(cover);
                    placeholderView.setVisibility(View.GONE);
                }
            });
        });
    }

    /**
     * The decoded image, or null for no URL, a failed request or data that is no image.
     */
    private static Bitmap download(String url) {
        if (url == null) {
            return null;
        }
        try (Response response = NetModule.getClient()
                .newCall(new Request.Builder().url(url).build()).execute()) {
            // A null bitmap from decodeStream, for data that is not an image, passes straight
            // through as the no-image result.
            return response.isSuccessful()
                    ? BitmapFactory.decodeStream(response.body().byteStream()) : null;
        } catch (Exception e) {
            return null;
        }
    }
}
