/*
 * Stand-in for the IM SDK's image loader (io.rong.imageloader.*): what ImageLoader shows while
 * loading, for an empty URI and on failure (drawable resource ids, 0 = nothing). Built with
 * new DisplayImageOptions.Builder().showImageOnLoading(id).showImageForEmptyUri(id)
 * .showImageOnFail(id).build().
 */
package io.rong.imageloader.core;

public final class DisplayImageOptions {
    private final int imageOnLoading;
    private final int imageForEmptyUri;
    private final int imageOnFail;

    private DisplayImageOptions(Builder builder) {
        imageOnLoading = builder.imageOnLoading;
        imageForEmptyUri = builder.imageForEmptyUri;
        imageOnFail = builder.imageOnFail;
    }

    public int getImageOnLoading() {
        return imageOnLoading;
    }

    public int getImageForEmptyUri() {
        return imageForEmptyUri;
    }

    public int getImageOnFail() {
        return imageOnFail;
    }

    public static class Builder {
        private int imageOnLoading;
        private int imageForEmptyUri;
        private int imageOnFail;

        public Builder showImageOnLoading(int resId) {
            imageOnLoading = resId;
            return this;
        }

        public Builder showImageForEmptyUri(int resId) {
            imageForEmptyUri = resId;
            return this;
        }

        public Builder showImageOnFail(int resId) {
            imageOnFail = resId;
            return this;
        }

        public DisplayImageOptions build() {
            return new DisplayImageOptions(this);
        }
    }
}
