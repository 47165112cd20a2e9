/*
 * A single shared instance passes each ImageLoader request to a Picasso strategy, using the
 * context of the request's target ImageView.
 */
package com.mirofen.googleinstall.picasso;

/**
 * Loads ImageLoader requests through the current strategy (Picasso).
 */
public class ImageLoaderUtil {

    private static final ImageLoaderUtil INSTANCE = new ImageLoaderUtil();
    private BaseImageLoaderStrategy strategy = new PicassoImageLoaderStrategy();

    public static ImageLoaderUtil getInstance() {
        return INSTANCE;
    }

    public void loadImage(ImageLoader img) {
        strategy.loadImage(img.imageView.getContext(), img);
    }
}
