/*
 * Downloads one image per call and stores it on every class item in the week map whose image name
 * matches, so one download can serve many classes. The target is built on each call, kept in the
 * list and handed to Picasso. When the bitmap arrives, it walks every day's list and sets it on
 * each matching item. If the load fails, nothing is changed and the items keep whatever image they
 * had.
 */
package com.syrevan.LifeStyle.lazyImages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.syrevan.LifeStyle.VirtualGymListClassesActivity;

import java.util.ArrayList;
import java.util.LinkedHashMap;

/**
 * Downloads a group class image and gives it (on the UI thread) to every class of the week map
 * that uses that image.
 */
public class ImageLoaderImageGroupClass {

    /** Picasso keeps only weak references to its targets. */
    private final ArrayList<Target> targets = new ArrayList<>();

    public ImageLoaderImageGroupClass(Context context) {
    }

    public void DisplayImage(String url, final LinkedHashMap<String, ArrayList<VirtualGymListClassesActivity.ClassesItem>> aulasDaSemana,
                             final String nomeImagem) {
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                // Each day and each item is checked, because the same image name can appear on
                // several days and in several classes of one day.
                for (ArrayList<VirtualGymListClassesActivity.ClassesItem> dia : aulasDaSemana.values()) {
                    for (VirtualGymListClassesActivity.ClassesItem item : dia) {
                        if (item.nome_imagem.equals(nomeImagem)) {
                            item.setImagem(bitmap);
                        }
                    }
                }
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        // Storing the target here keeps it reachable until Picasso calls back; without it, the
        // target could be collected and the callback lost.
        targets.add(target);
        Picasso.get().load(url).into(target);
    }
}
