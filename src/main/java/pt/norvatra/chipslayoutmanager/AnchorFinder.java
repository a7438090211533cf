/*
 * Declares lookups of an anchor position and search result from a recycler, plus reset and a row
 * count.
 */
package pt.norvatra.chipslayoutmanager;

import androidx.recyclerview.widget.RecyclerView;

interface AnchorFinder {
    int findAnchorPosition(RecyclerView.Recycler recycler);

    AnchorSearch.Result findAnchorState(RecyclerView.Recycler recycler);

    void reset();

    int getMaxRows();
}
