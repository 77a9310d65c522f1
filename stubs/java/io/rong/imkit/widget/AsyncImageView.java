/*
 * Stand-in for the IM SDK (io.rong.*): an ImageView that loads its image from a URI through the
 * kit's ImageLoader.
 */
package io.rong.imkit.widget;

import android.content.Context;
import android.net.Uri;
import android.util.AttributeSet;
import android.widget.ImageView;

import io.rong.imageloader.core.ImageLoader;

public class AsyncImageView extends ImageView {

    public AsyncImageView(Context context) {
        super(context);
    }

    public AsyncImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /** Shows the image at the URI (http, file:// or content://); null clears it. */
    public void setResource(Uri uri) {
        ImageLoader.getInstance().displayImage(uri == null ? null : uri.toString(), this, null);
    }
}
