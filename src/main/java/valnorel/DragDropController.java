/*
 * Tracks one dragged favourite tile at a time. startDrag records the tile and shows the remove
 * view. handleDragHovered highlights the remove view while the point is over it.
 * handleDragFinished clears the drag, hides the remove view and calls onRemove or onMove. Each
 * step is also reported to the OnDragDropListener, and hover or finish calls made without a
 * started drag do nothing.
 */
package valnorel;

import android.view.View;

import com.valnorel.android.contacts.PhoneFavoriteSquareTileView;

/**
 * Follows a favourite tile dragged after a long press; dropped on the remove view it is removed,
 * elsewhere it moves.
 */
public class DragDropController {

    public interface Callback {
        void onRemove(PhoneFavoriteSquareTileView tile);

        /** Dropped elsewhere: the tile moves to the place under x, y. */
        void onMove(PhoneFavoriteSquareTileView tile, int x, int y);
    }

    private final OnDragDropListener listener;
    private final Callback callback;
    private View removeView;
    /**
     * Non-null only between startDrag and handleDragFinished; isDragging reads it.
     */
    private PhoneFavoriteSquareTileView dragged;

    public DragDropController(OnDragDropListener listener, Callback callback) {
        this.listener = listener;
        this.callback = callback;
    }

    public void setRemoveView(View removeView) {
        this.removeView = removeView;
    }

    public boolean isDragging() {
        return dragged != null;
    }

    public void startDrag(PhoneFavoriteSquareTileView tile, int x, int y) {
        dragged = tile;
        if (removeView != null) {
            removeView.setVisibility(View.VISIBLE);
        }
        listener.onDragStarted(x, y, tile);
    }

    public void handleDragHovered(int x, int y) {
        if (dragged == null) {
            return;
        }
        if (removeView != null) {
            removeView.setActivated(isOverRemoveView(x, y));
        }
        listener.onDragHovered(x, y, dragged);
    }

    public void handleDragFinished(int x, int y) {
        if (dragged == null) {
            return;
        }
        PhoneFavoriteSquareTileView tile = dragged;
        // Cleared before the callbacks run, so a callback sees no drag in progress and a repeated
        // finish is ignored.
        dragged = null;
        boolean remove = isOverRemoveView(x, y);
        if (removeView != null) {
            removeView.setActivated(false);
            removeView.setVisibility(View.GONE);
        }
        if (remove) {
            callback.onRemove(tile);
        } else {
            callback.onMove(tile, x, y);
        }
        listener.onDragFinished(x, y);
    }

    /**
     * Hit test in screen coordinates, so x and y must be screen positions too. For example, a view
     * at 100, 500 that is 200 by 80 covers x from 100 to 299 and y from 500 to 579.
     */
    private boolean isOverRemoveView(int x, int y) {
        if (removeView == null) {
            return false;
        }
        int[] location = new int[2];
        removeView.getLocationOnScreen(location);
        return x >= location[0] && x < location[0] + removeView.getWidth()
                && y >= location[1] && y < location[1] + removeView.getHeight();
    }
}
