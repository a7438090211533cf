package pt.norvatra.chipslayoutmanager;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import anchor.Anchor;
import layout.ChipsState;
import layout.LayoutHelper;
import scroll.ScrollHelper;

/**
 * Scrolling logic shared by both orientations. Subclasses decide which axis may scroll and how
 * children move. Every scroll and scrollbar query returns 0 on an axis that cannot scroll.
 */
abstract class AbstractScrollHelper implements ScrollHelper {
    private LayoutHelper layoutHelper;
    private ChipsLayoutManager layoutManager;
    private LayoutCallback callback;
    /**
     * Package-visible so subclasses can refresh and read it in their can-scroll checks.
     */
    ChipsState chipsState;

    AbstractScrollHelper(ChipsLayoutManager layoutManager,
                         LayoutHelper layoutHelper, LayoutCallback callback) {
        this.layoutManager = layoutManager;
        this.callback = callback;
        this.layoutHelper = layoutHelper;
        this.chipsState = layoutManager.getChipsState();
    }

    /**
     * returns an estimate of the number of items in rows visible at the moment, or with the smooth
     * scrollbar of how many pixels they take
     */
    private int computeScrollExtent(RecyclerView.State state) {
        // Returns 0 when getChildCount() or state.getItemCount() is 0.
        if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0) return 0;
        int firstRow = layoutManager.findFirstVisibleItemPosition();
        int lastRow = layoutManager.findLastVisibleItemPosition();

        if (!layoutManager.isSmoothScrollbarEnabled()) {
            // Counts visible positions inclusively: first 3 and last 7 give 5.
            return Math.abs(lastRow - firstRow) + 1;
        } else {
            return Math.min(layoutHelper.getEnd() - layoutHelper.getStart(), getTotalSpan());
        }
    }

    /**
     * returns an estimate of how many pixels there are between the beginning of the first row and current scroll position
     */
    private int computeOffset(RecyclerView.State state) {
        if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0) return 0;
        int firstRow = layoutManager.findFirstVisibleItemPosition();
        int lastRow = layoutManager.findLastVisibleItemPosition();
        int firstAdapterPosition = Math.max(0, firstRow);
        // Clamped so a negative first position never gives a negative offset.
        if (!layoutManager.isSmoothScrollbarEnabled()) return firstAdapterPosition;
        int scrolledRows = Math.abs(firstRow - lastRow) + 1;
        // Example: a span of 1000 over 5 rows gives 200 per row. Position 3 with getStart 80 and
        // getContentStart 100 gives round(600 - 20) = 580.
        float averageSizeOfRow = (float) getTotalSpan() / scrolledRows;
        return Math.round(firstAdapterPosition * averageSizeOfRow + (layoutHelper.getStart() - layoutHelper.getContentStart()));
    }

    /**
     * returns an estimate of the number of items, or with the smooth scrollbar of how many pixels
     * all the rows would take
     */
    private int computeScrollRange(RecyclerView.State state) {
        if (layoutManager.getChildCount() == 0 || state.getItemCount() == 0) return 0;
        if (!layoutManager.isSmoothScrollbarEnabled()) {
            return state.getItemCount();
        } else {
            int firstRow = layoutManager.findFirstVisibleItemPosition();
            int lastRow = layoutManager.findLastVisibleItemPosition();
            int rowCount = Math.abs(firstRow - lastRow) + 1;
            // Example: a span of 900 over 3 rows gives 300, and with state.getItemCount() of 2 the result is
            // 600. The cast truncates.
            float rowSize = (float) getTotalSpan() / rowCount;
            return (int) (rowSize * state.getItemCount());

        }
    }

    // size of the laid-out rows, from the start edge of the content to its end edge
    private int getTotalSpan() {
        return layoutHelper.getContentEnd() - layoutHelper.getContentStart();
    }

    /**
     * Clamps the request, moves children by its negative, then notifies the callback. Returns the
     * distance actually scrolled.
     */
    private int scrollByAndRecycle(int dt, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int realDt = computeScrollDistance(dt);
        offsetChildren(-realDt);
        callback.onLayoutComplete(this, recycler, state);
        return realDt;
    }

    @Override
    public final boolean scrollToEdgeIfNeeded(RecyclerView.Recycler recycler, RecyclerView.State state) {
        // A start gap is closed first, by a plain offset without the callback. An end gap goes
        // through scrollByAndRecycle, so the callback runs. Returns true when either one moved.
        int startScroll = getSpaceBefore();
        if (startScroll > 0) {
            offsetChildren(-startScroll);
            return true;
        }

        int endScroll = getSpaceAfter();
        if (endScroll > 0) {
            scrollByAndRecycle(-endScroll, recycler, state);
            return true;
        }
        return false;
    }

    abstract void offsetChildren(int amount);

    /**
     * Checks are there any spaces before the first view
     *
     * @return space size
     */
    final int getSpaceBefore() {
        if (layoutManager.getChildCount() == 0) {
            return 0;
        }

        // Positive when the first view starts after the start padding. Otherwise clamped to 0.
        int startSpace = layoutHelper.getContentStart() - layoutHelper.getStart();
        if (startSpace < 0) {
            startSpace = 0;
        }
        return startSpace;
    }

    @Override
    public final int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (canScrollHorizontally()) {
            return scrollByAndRecycle(dx, recycler, state);
        } else {
            return 0;
        }
    }

    @Override
    public final int computeHorizontalScrollOffset(RecyclerView.State state) {
        if (canScrollHorizontally()) {
            return computeOffset(state);
        } else {
            return 0;
        }
    }

    @Override
    public final int computeHorizontalScrollRange(RecyclerView.State state) {
        if (canScrollHorizontally()) {
            return computeScrollRange(state);
        } else {
            return 0;
        }
    }

    @Override
    public final int computeHorizontalScrollExtent(RecyclerView.State state) {
        if (canScrollHorizontally()) {
            return computeScrollExtent(state);
        } else {
            return 0;
        }
    }

    @Override
    public final int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        if (canScrollVertically()) {
            return scrollByAndRecycle(dy, recycler, state);
        } else {
            return 0;
        }
    }

    @Override
    public final int computeVerticalScrollOffset(RecyclerView.State state) {
        if (canScrollVertically()) {
            return computeOffset(state);
        } else {
            return 0;
        }
    }

    @Override
    public final int computeVerticalScrollRange(RecyclerView.State state) {
        if (canScrollVertically()) {
            return computeScrollRange(state);
        } else {
            return 0;
        }
    }

    @Override
    public final int computeVerticalScrollExtent(RecyclerView.State state) {
        if (canScrollVertically()) {
            return computeScrollExtent(state);
        } else {
            return 0;
        }
    }

    /**
     * calculates delta pixels to scroll and prevents user from scrolling out of the bounds
     *
     * @param dt scroll distance in pixels
     * @return delta to scroll that will not break bounds
     */
    final int computeScrollDistance(int dt) {
        int childCount = layoutManager.getChildCount();
        // With no children nothing scrolls. A negative dt is toward the start, a positive dt is
        // toward the end, and 0 passes unchanged.
        if (childCount == 0) return 0;
        if (dt < 0) { //to start
            dt = limitScrollToStart(dt);
        } else if (dt > 0) { //to end
            dt = limitScrollToEnd(dt);
        }

        return dt;
    }

    /**
     * calculate max available scroll at the start
     *
     * @return maximum available scroll in pixels
     */
    final int limitScrollToStart(int requestedDt) {
        int dt = requestedDt;
        Anchor firstAnchor = layoutManager.getAnchor();
        // Without an anchor view there is no scrolling toward the start.
        if (firstAnchor.getAnchorView() == null) {
            return 0;
        }
        // Only an anchor at position 0 limits the request. Otherwise it passes unchanged.
        if (firstAnchor.getPosition() == 0) {
            int start = layoutHelper.getStart();
            int anchorAbsoluteX = layoutHelper.getPositionOf(firstAnchor);
            int distanceToBorder = anchorAbsoluteX - start;
            // At or past the border, the distance itself is returned. Otherwise the larger of the
            // two negatives is taken: a distance of -30 and a request of -50 give -30.
            if (distanceToBorder >= 0) {
                dt = distanceToBorder;
            } else {
                dt = Math.max(distanceToBorder, dt);
            }
        }
        return dt;
    }

    /**
     * calculate max available scroll at the end
     *
     * @return maximum available scroll in pixels
     */
    final int limitScrollToEnd(int requestedDt) {
        int dt = requestedDt;
        int childCount = layoutManager.getChildCount();
        int itemCount = layoutManager.getItemCount();
        // Requires getChildCount() > 0, which computeScrollDistance checks before calling.
        View lastView = layoutManager.getChildAt(childCount - 1);
        int lastVisiblePosition = layoutManager.getPosition(lastView);
        // Limited only when the last child is the last item. Example: an endSpace of 30 and a
        // request of 50 give 30.
        if (lastVisiblePosition >= itemCount - 1) {
            int endSpace = layoutHelper.getContentEnd() - layoutHelper.getEnd();
            dt = Math.min(endSpace, dt);
        }
        return dt;
    }

    /**
     * Checks are there any spaces after the last view
     *
     * @return space size
     */
    final int getSpaceAfter() {
        if (layoutManager.getChildCount() == 0) return 0;
        // When every item is visible, no trailing gap is reported.
        if(layoutManager.getVisibleItemCount() == layoutManager.getItemCount() ){
            return 0;
        }
        int end = layoutHelper.getContentEnd();
        // Positive when the content ends beyond the end padding. Otherwise clamped to 0.
        int endSpace = layoutHelper.getEnd() - end;
        if (endSpace < 0) {
            endSpace = 0;
        }
        return endSpace;
    }

    /**
     * Called after each scroll step with that step's recycler and state.
     */
    interface LayoutCallback {
        void onLayoutComplete(ScrollHelper scrollHelper, RecyclerView.Recycler recycler, RecyclerView.State state);
    }
}
