package com.syrevan.LifeStyle.library;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.v4.content.ContextCompat;
import android.widget.TextView;

public class LayoutUtilities {

    /** Puts the drawable, sized size x size pixels, at the left of the field. */
    public static void setLeftDrawable(Context context, TextView view, int drawableId, int size) {
        Drawable drawable = ContextCompat.getDrawable(context, drawableId);
        drawable.setBounds(0, 0, size, size);
        view.setCompoundDrawables(drawable, null, null, null);
    }

    public static int dp2px(Context context, int dp) {
        return Math.round(dp * context.getResources().getDisplayMetrics().density);
    }
}
