package scroll;

import android.content.Context;

import androidx.recyclerview.widget.RecyclerView;

import anchor.Anchor;

/**
 * Scrolling of a chips layout along the axis its rows or columns flow across. The layout manager
 * hands every scroll, scroll-range and can-scroll question to it.
 */
public interface ScrollHelper {

    /**
     * Closes a gap before the first or after the last laid-out row. Returns true when children moved.
     */
    boolean scrollToEdgeIfNeeded(RecyclerView.Recycler recycler, RecyclerView.State state);

    int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state);

    int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state);

    int computeHorizontalScrollOffset(RecyclerView.State state);

    int computeHorizontalScrollRange(RecyclerView.State state);

    int computeHorizontalScrollExtent(RecyclerView.State state);

    int computeVerticalScrollOffset(RecyclerView.State state);

    int computeVerticalScrollRange(RecyclerView.State state);

    int computeVerticalScrollExtent(RecyclerView.State state);

    RecyclerView.SmoothScroller createSmoothScroller(Context context, int targetPosition, int duration, Anchor anchor);

    boolean canScrollVertically();

    boolean canScrollHorizontally();
}
