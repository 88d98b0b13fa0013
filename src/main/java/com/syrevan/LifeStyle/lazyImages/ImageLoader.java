package com.syrevan.LifeStyle.lazyImages;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Downloads a photo into an ImageView; the view keeps what it shows when there is no photo.
 */
public class ImageLoader {

    public ImageLoader(Context context) {
    }

    public void DisplayImage(String url, ImageView imageView) {
        Picasso.get().load(url).noPlaceholder().into(imageView);
    }
}
