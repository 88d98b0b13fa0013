package com.syrevan.LayoutRes;

import android.graphics.Bitmap;

/**
 * A button hidden behind a RecyclerView row, uncovered by SwipeController when the row is swiped.
 */
public interface SwipeControllerButtonHandler {

    Integer getColor();

    Bitmap getDrawable();

    /** Called with the adapter position of the row whose button was tapped. */
    void onButtonClick(int position);
}
