/*
 * Loads an ImageLoader request with Picasso, choosing between a normal network-or-cache load and a
 * cache-only load.
 */
package com.mirofen.googleinstall.picasso;

import android.content.Context;

import com.mirofen.googleinstall.utils.CommonUtils;
import com.squareup.picasso.NetworkPolicy;
import com.squareup.picasso.Picasso;

public class PicassoImageLoaderStrategy implements BaseImageLoaderStrategy {
    @Override
    public void loadImage(Context ctx, ImageLoader image) {
        // Strategy 1 downloads only on Wi-Fi and uses the cache otherwise. Every other strategy
        // value loads normally.
        if (image.strategy == 1) {
            if (CommonUtils.isWifiConnected(ctx)) {
                loadNormal(ctx, image);
            } else {
                loadCache(ctx, image);
            }
        } else {
            loadNormal(ctx, image);
        }
    }

    private void loadCache(Context ctx, ImageLoader image) {
        // NetworkPolicy.OFFLINE makes Picasso skip the network and serve only a cached copy.
        Picasso.with(ctx).load(image.imageUrl).networkPolicy(NetworkPolicy.OFFLINE).placeholder(image.placeHolder).into(image
                .imageView);
    }

    private void loadNormal(Context ctx, ImageLoader image) {
        Picasso.with(ctx).load(image.imageUrl).placeholder(image.placeHolder).into(image
                .imageView);
    }
}
