/*
 * Holds one image request (URL, target view, placeholder, type and network strategy), built
 * through the fluent Builder and then read by a BaseImageLoaderStrategy such as
 * PicassoImageLoaderStrategy.
 */
package com.mirofen.googleinstall.picasso;

import android.widget.ImageView;

import com.mirofen.googleinstall.R;

public class ImageLoader {

    public String imageUrl;
    public ImageView imageView;
    public int placeHolder;
    public int type;
    // 网络策略
    public int strategy;

    /**
     * Copies the builder's values into public fields, which the loading strategy reads directly.
     */
    public ImageLoader(Builder builder) {
        this.imageUrl = builder.imageUrl;
        this.imageView = builder.imageView;
        this.placeHolder = builder.placeHolder;
        this.type = builder.type;
        this.strategy = builder.strategy;
    }

    /**
     * Each setter returns the builder itself, so calls can be chained before build().
     */
    public static class Builder {
        private int placeHolder;
        private String imageUrl;
        private ImageView imageView;
        private int type;
        private int strategy;

        /**
         * The stored placeholder is always default_icon, regardless of the argument.
         */
        public Builder place(int resId) {
            this.placeHolder = R.drawable.default_icon;
            return this;
        }

        public Builder url(String url) {
            this.imageUrl = url;
            return this;
        }

        public Builder imgView(ImageView imgView) {
            this.imageView = imgView;
            return this;
        }

        public ImageLoader build() {
            return new ImageLoader(this);
        }
    }
}
