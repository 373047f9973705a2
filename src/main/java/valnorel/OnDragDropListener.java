package valnorel;

import com.valnorel.android.contacts.PhoneFavoriteSquareTileView;

/**
 * Told as a favourite tile is dragged (screen coordinates).
 */
public interface OnDragDropListener {
    void onDragStarted(int x, int y, PhoneFavoriteSquareTileView view);

    void onDragHovered(int x, int y, PhoneFavoriteSquareTileView view);

    void onDragFinished(int x, int y);
}
