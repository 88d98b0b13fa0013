package com.syrevan.LifeStyle.lazyImages;

import android.content.Context;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Downloads a photo into an ImageView; the view keeps what it shows when there is no photo.
 */
public class ImageLoader {

    private static Picasso picasso;

    public ImageLoader(Context context) {
        if (picasso == null) picasso = new Picasso.Builder(context.getApplicationContext()).build();
    }

    public void DisplayImage(String url, ImageView imageView) {
        picasso.load(url).noPlaceholder().into(imageView);
    }
}
