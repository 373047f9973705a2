/*
 * Told when a list fragment's scroll state or scroll position changes.
 */
package valnorel;

public interface OnListFragmentScrolledListener {
    void onListFragmentScrollStateChange(int scrollState);

    void onListFragmentScroll(int firstVisibleItem, int visibleItemCount, int totalItemCount);
}
