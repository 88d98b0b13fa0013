package com.syrevan.LayoutRes;

import android.graphics.Bitmap;

/**
 * A hidden row button: background colour, icon and a type the subclass uses to tell its buttons apart.
 */
public abstract class HiddenMenuButton implements SwipeControllerButtonHandler {

    private final Integer color;
    private final Bitmap drawable;
    private final Integer type;

    public HiddenMenuButton(Integer color, Bitmap drawable, Integer type) {
        this.color = color;
        this.drawable = drawable;
        this.type = type;
    }

    public Integer getColor() {
        return color;
    }

    public Bitmap getDrawable() {
        return drawable;
    }

    public Integer getType() {
        return type;
    }
}
