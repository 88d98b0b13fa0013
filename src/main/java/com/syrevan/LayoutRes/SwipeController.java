package com.syrevan.LayoutRes;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.MotionEvent;
import android.view.View;

import java.util.List;
import java.util.WeakHashMap;

/**
 * Swiping a row to the left past its hidden buttons leaves it open: the row stays moved aside and the
 * buttons are drawn in the space it uncovers (in list order, the last at the right edge), each buttonWidth
 * pixels wide. The next tap closes the row; if it falls on a button, that button's onButtonClick gets the
 * row's position.
 */
public class SwipeController extends ItemTouchHelper.Callback {

    /** The controller that owns each list's drawing and taps (a new controller replaces the old one). */
    private static final WeakHashMap<RecyclerView, SwipeController> active = new WeakHashMap<>();

    private final List<? extends SwipeControllerButtonHandler> buttons;
    private final float buttonWidth;
    private final Paint paint = new Paint();
    private RecyclerView recyclerView;
    private RecyclerView.ViewHolder open;

    private final RecyclerView.ItemDecoration decoration = new RecyclerView.ItemDecoration() {
        @Override
        public void onDraw(Canvas c, RecyclerView parent, RecyclerView.State state) {
            if (open != null) drawButtons(c, open.itemView);
        }
    };

    private final RecyclerView.OnItemTouchListener touch = new RecyclerView.SimpleOnItemTouchListener() {
        @Override
        public boolean onInterceptTouchEvent(RecyclerView rv, MotionEvent e) {
            if (open == null || e.getActionMasked() != MotionEvent.ACTION_DOWN) return false;
            View row = open.itemView;
            int position = open.getAdapterPosition();
            int index = buttons.size() - 1 - (int) ((row.getRight() - e.getX()) / buttonWidth);
            boolean onButton = e.getY() >= row.getTop() && e.getY() < row.getBottom() && e.getX() < row.getRight() && index >= 0;
            close();
            if (onButton && position != RecyclerView.NO_POSITION) buttons.get(index).onButtonClick(position);
            return true;
        }
    };

    public SwipeController(List<? extends SwipeControllerButtonHandler> buttons, float buttonWidth) {
        this.buttons = buttons;
        this.buttonWidth = buttonWidth;
    }

    private float buttonsWidth() {
        return buttonWidth * buttons.size();
    }

    @Override
    public int getMovementFlags(RecyclerView rv, RecyclerView.ViewHolder viewHolder) {
        if (active.get(rv) != this) {
            SwipeController old = active.put(rv, this);
            if (old != null) {
                old.close();
                rv.removeItemDecoration(old.decoration);
                rv.removeOnItemTouchListener(old.touch);
            }
            recyclerView = rv;
            rv.addItemDecoration(decoration);
            rv.addOnItemTouchListener(touch);
        }
        return makeMovementFlags(0, open == null ? ItemTouchHelper.LEFT : 0);
    }

    @Override
    public boolean onMove(RecyclerView rv, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
        return false;
    }

    @Override
    public float getSwipeThreshold(RecyclerView.ViewHolder viewHolder) {
        return buttonsWidth() / Math.max(1, viewHolder.itemView.getWidth());
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
        open = viewHolder;
        viewHolder.itemView.setTranslationX(-buttonsWidth());
        recyclerView.invalidate();
    }

    @Override
    public void onChildDraw(Canvas c, RecyclerView rv, RecyclerView.ViewHolder viewHolder, float dX, float dY,
                            int actionState, boolean isCurrentlyActive) {
        // the row never moves further than its buttons
        float x = Math.max(dX, -buttonsWidth());
        drawButtons(c, viewHolder.itemView, -x);
        super.onChildDraw(c, rv, viewHolder, x, dY, actionState, isCurrentlyActive);
    }

    private void drawButtons(Canvas c, View row) {
        drawButtons(c, row, buttonsWidth());
    }

    private void drawButtons(Canvas c, View row, float uncovered) {
        float left = row.getRight() - uncovered;
        for (int i = 0; i < buttons.size(); i++) {
            float buttonLeft = row.getRight() - buttonsWidth() + i * buttonWidth;
            if (buttonLeft + buttonWidth <= left) continue;
            SwipeControllerButtonHandler button = buttons.get(i);
            paint.setColor(button.getColor());
            c.drawRect(Math.max(buttonLeft, left), row.getTop(), buttonLeft + buttonWidth, row.getBottom(), paint);
            if (button.getDrawable() != null && buttonLeft >= left)
                c.drawBitmap(button.getDrawable(), buttonLeft + (buttonWidth - button.getDrawable().getWidth()) / 2,
                        row.getTop() + (row.getHeight() - button.getDrawable().getHeight()) / 2f, null);
        }
    }

    /** Puts the open row back in place. */
    private void close() {
        if (open == null) return;
        RecyclerView.ViewHolder row = open;
        open = null;
        row.itemView.setTranslationX(0);
        int position = row.getAdapterPosition();
        if (position != RecyclerView.NO_POSITION) recyclerView.getAdapter().notifyItemChanged(position);
        recyclerView.invalidate();
    }
}
