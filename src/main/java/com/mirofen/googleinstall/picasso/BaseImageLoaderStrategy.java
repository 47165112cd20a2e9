/*
 * Contract for loading the image an ImageLoader describes into its view.
 */
package com.mirofen.googleinstall.picasso;

import android.content.Context;

interface BaseImageLoaderStrategy {
    void loadImage(Context ctx, ImageLoader image);
}
