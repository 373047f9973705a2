/*
 * Binds the favourites grid to a FavoritesTileAdapter, reloading it on each resume and after every
 * remove or move. A touch listener records the last raw screen position so the long-press
 * listener, which gets no coordinates, can start a drag there; while a drag runs the same listener
 * feeds moves and the release to the DragDropController. The controller calls back onRemove or
 * onMove, which change the pin or frequent-number stores and reload the tiles. Dragging only works
 * when the host activity implements OnDragDropListener.
 */
package valnorel;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;

import androidx.fragment.app.Fragment;

import com.valnorel.android.contacts.PhoneFavoriteSquareTileView;
import com.zoiperpremium.android.app.R;

/**
 * The favourites page: a tap calls the tile's number; a long press drags the tile, to the remove
 * bar (unpin, or drop a frequent number) or to another place (pin it there).
 */
public class FavoritesFragment extends Fragment implements DragDropController.Callback {
    private FavoritesTileAdapter adapter;
    private GridView grid;
    private View removeView;
    private DragDropController dragDropController;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.favorites_fragment, container, false);
        removeView = view.findViewById(R.id.favorites_remove_view);
        grid = view.findViewById(R.id.favorites_grid);
        grid.setEmptyView(view.findViewById(R.id.favorites_empty));
        adapter = new FavoritesTileAdapter(getActivity());
        grid.setAdapter(adapter);

        grid.setOnItemClickListener((parent, tile, position, id) -> {
            if (getActivity() instanceof OnPhoneNumberPickerActionListener) {
                ((OnPhoneNumberPickerActionListener) getActivity())
                        .onCallNumberDirectly(((PhoneFavoriteSquareTileView) tile).getNumber());
            }
        });
        // Last raw screen coordinates of any touch on the grid, kept in an array so both lambdas
        // can write and read them.
        final int[] touch = new int[2];
        grid.setOnTouchListener((v, event) -> {
            touch[0] = (int) event.getRawX();
            touch[1] = (int) event.getRawY();
            // Returning false while no drag runs lets the grid handle the touch itself, so taps
            // and long presses still fire.
            if (dragDropController == null || !dragDropController.isDragging()) {
                return false;
            }
            if (event.getAction() == MotionEvent.ACTION_MOVE) {
                dragDropController.handleDragHovered(touch[0], touch[1]);
            } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
                dragDropController.handleDragFinished(touch[0], touch[1]);
            }
            return true;
        });
        grid.setOnItemLongClickListener((parent, tile, position, id) -> {
            if (dragDropController == null) {
                return false;
            }
            dragDropController.startDrag((PhoneFavoriteSquareTileView) tile, touch[0], touch[1]);
            return true;
        });

        if (getActivity() instanceof OnDragDropListener) {
            DragDropController controller = new DragDropController((OnDragDropListener) getActivity(), this);
            // When the activity is a FavoritesTileAdapter.Listener it receives the controller;
            // otherwise this fragment takes it directly.
            if (getActivity() instanceof FavoritesTileAdapter.Listener) {
                ((FavoritesTileAdapter.Listener) getActivity()).setDragDropController(controller);
            } else {
                setDragDropController(controller);
            }
        }
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        adapter.load();
    }

    /**
     * Needs onCreateView to have run first, since it passes on the remove view found there; called
     * earlier, the controller would get null.
     */
    public void setDragDropController(DragDropController controller) {
        dragDropController = controller;
        dragDropController.setRemoveView(removeView);
    }

    @Override
    public void onRemove(PhoneFavoriteSquareTileView tile) {
        // A contact id of -1 marks a tile built from a frequently called number, so it is hidden
        // from the frequent list instead of unpinned.
        if (tile.getContactId() != -1) {
            PinnedContactsStore.unpin(getActivity(), tile.getContactId());
        } else {
            FrequentlyCalledStore.remove(tile.getNumber());
        }
        adapter.load();
    }

    @Override
    public void onMove(PhoneFavoriteSquareTileView tile, int x, int y) {
        int[] location = new int[2];
        grid.getLocationOnScreen(location);
        // pointToPosition wants grid-local coordinates, so the grid's screen location is
        // subtracted: a grid at (0, 300) and a drop at (120, 500) gives (120, 200).
        int position = grid.pointToPosition(x - location[0], y - location[1]);
        // Only contact tiles can be pinned; a frequent number dropped elsewhere, or a drop outside
        // any cell, changes nothing.
        if (tile.getContactId() != -1 && position != GridView.INVALID_POSITION) {
            PinnedContactsStore.pin(tile.getContactId(), position);
            adapter.load();
        }
    }
}
