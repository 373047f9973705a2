/*
 * A drag starts when a down touch lands inside a row's grabber view. The row's position is kept in
 * dragFrom, and the gesture is intercepted so that the later events reach onTouchEvent. On
 * release, the row under the finger is the target, and the listener hears both positions if they
 * differ. A release or a cancel ends the drag, and outside a drag the list handles touches
 * normally.
 */
package com.valnorel.android.ui;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.zoiperpremium.android.app.R;

/**
 * A list whose rows are reordered by dragging their grabber (the view with id grabber): the drop
 * listener hears the row's old and new position.
 */
public class TouchListView extends ListView {

    public interface DropListener {
        void onDrop(int from, int to);
    }

    private DropListener dropListener;
    /**
     * INVALID_POSITION means no drag is in progress.
     */
    private int dragFrom = INVALID_POSITION;

    public TouchListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDropListener(DropListener dropListener) {
        this.dropListener = dropListener;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            int position = pointToPosition((int) event.getX(), (int) event.getY());
            // getChildAt counts only the visible children, so the adapter position is offset by
            // the first visible one: position 12 with first visible 10 is child 2.
            View row = position == INVALID_POSITION ? null : getChildAt(position - getFirstVisiblePosition());
            View grabber = row == null ? null : row.findViewById(R.id.grabber);
            if (grabber != null) {
                Rect hit = new Rect();
                grabber.getHitRect(hit);
                // The hit rect is in row coordinates, and shifting it by the row's left and top
                // puts it in list coordinates, like the event.
                hit.offset(row.getLeft(), row.getTop());
                if (hit.contains((int) event.getX(), (int) event.getY())) {
                    dragFrom = position;
                    // Returning true takes the gesture from the rows and from scrolling.
                    return true;
                }
            }
        }
        return super.onInterceptTouchEvent(event);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (dragFrom == INVALID_POSITION) {
            return super.onTouchEvent(event);
        }
        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_UP) {
            int to = pointToPosition((int) event.getX(), (int) event.getY());
            if (to == INVALID_POSITION) {
                // A release outside any row goes to row 0 when above the list and to the last row
                // otherwise; with 8 items that is 7.
                to = event.getY() < 0 ? 0 : getCount() - 1;
            }
            if (to != dragFrom && dropListener != null) {
                dropListener.onDrop(dragFrom, to);
            }
        }
        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            dragFrom = INVALID_POSITION;
        }
        // Every event of a drag is consumed.
        return true;
    }
}
