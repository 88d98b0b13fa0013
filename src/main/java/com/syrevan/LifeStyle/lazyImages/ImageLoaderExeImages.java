package com.syrevan.LifeStyle.lazyImages;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.widget.ImageButton;

import com.squareup.picasso.Picasso;
import com.squareup.picasso.Target;
import com.syrevan.LifeStyle.library.SubPlanoTreino;

import java.util.ArrayList;

/**
 * Downloads the image of each plan entry and keeps it in the entry (setImageExercise tells the
 * entry's observers); the current exercise's image is also shown on the given button.
 */
public class ImageLoaderExeImages {

    private SubPlanoTreino exercicioAtual;
    /** Picasso keeps only weak references to its targets. */
    private final ArrayList<Target> targets = new ArrayList<>();

    public ImageLoaderExeImages(Context context, SubPlanoTreino exercicioAtual) {
        this.exercicioAtual = exercicioAtual;
    }

    public void DisplayImage(String url, final SubPlanoTreino sub, final ImageButton button) {
        if (url == null || url.length() == 0) return;
        Target target = new Target() {
            @Override
            public void onBitmapLoaded(Bitmap bitmap, Picasso.LoadedFrom from) {
                sub.setImageExercise(bitmap);
                if (sub == exercicioAtual && button != null) button.setImageBitmap(bitmap);
            }

            @Override
            public void onBitmapFailed(Exception e, Drawable errorDrawable) {
            }

            @Override
            public void onPrepareLoad(Drawable placeHolderDrawable) {
            }
        };
        targets.add(target);
        Picasso.get().load(url).into(target);
    }
}
