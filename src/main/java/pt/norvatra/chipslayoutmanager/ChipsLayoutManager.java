package pt.norvatra.chipslayoutmanager;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.List;

import anchor.Anchor;
import layout.ChipsState;
import layout.LayoutHelper;
import scroll.ScrollHelper;

/**
 * Lays chips out one after another from the start, in rows (orientation 1) that wrap when the next
 * chip does not fit, or in columns (orientation 2). A row keeps its leftover space at its end and
 * is as tall as its tallest chip; the child gravity places each chip inside its row. Every item is
 * laid out on each layout pass; the scroll helper moves them across the rows.
 */
public class ChipsLayoutManager extends RecyclerView.LayoutManager implements AbstractScrollHelper.LayoutCallback {

    private static final int VERTICAL = 2;

    private boolean rows;
    private boolean scrollingEnabled;
    private GravityResolver gravityResolver;
    private ChipsState chipsState;
    private LayoutHelper layoutHelper;
    private ScrollHelper scrollHelper;
    private Anchor anchor = new Anchor(null, RecyclerView.NO_POSITION);
    /**
     * How far the content has been scrolled along the scrolling axis (0 or less); each layout pass
     * starts the first row there.
     */
    private int offset;

    private ChipsLayoutManager(Builder builder) {
        rows = builder.orientation != VERTICAL;
        scrollingEnabled = builder.scrollingEnabled;
        gravityResolver = builder.gravityResolver;
        // The scroll helpers read the chips state in their constructors.
        chipsState = new ChipsState(this);
        layoutHelper = new LayoutHelper(this, rows);
        if (rows) {
            scrollHelper = new VerticalScrollHelper(this, layoutHelper, this);
        } else {
            scrollHelper = new HorizontalScrollHelper(this, layoutHelper, this);
        }
    }

    public static Builder newBuilder(Context context) {
        return new ChipsLayoutManager.Builder();
    }

    @Override
    public RecyclerView.LayoutParams generateDefaultLayoutParams() {
        return new RecyclerView.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    @Override
    public boolean isAutoMeasureEnabled() {
        return true;
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        detachAndScrapAttachedViews(recycler);
        if (state.getItemCount() == 0) {
            offset = 0;
            updateAnchor();
            return;
        }
        int rowStart = rows ? getPaddingLeft() : getPaddingTop();
        int rowEnd = rows ? getWidth() - getPaddingRight() : getHeight() - getPaddingBottom();
        int rowTop = (rows ? getPaddingTop() : getPaddingLeft()) + offset;
        List<View> row = new ArrayList<>();
        int rowLength = 0;
        int rowSize = 0;
        for (int position = 0; position < state.getItemCount(); position++) {
            View view = recycler.getViewForPosition(position);
            addView(view);
            measureChildWithMargins(view, 0, 0);
            int length = rows ? getWidthWithMargins(view) : getHeightWithMargins(view);
            // A chip that does not fit the rest of the row starts the next one, unless it is the
            // first of its row.
            if (rowStart + rowLength + length > rowEnd && !row.isEmpty()) {
                layoutRow(row, rowStart, rowTop, rowSize);
                rowTop += rowSize;
                row.clear();
                rowLength = 0;
                rowSize = 0;
            }
            row.add(view);
            rowLength += length;
            rowSize = Math.max(rowSize, rows ? getHeightWithMargins(view) : getWidthWithMargins(view));
        }
        layoutRow(row, rowStart, rowTop, rowSize);
        updateAnchor();
        int laidOutAt = layoutHelper.getPositionOf(anchor);
        scrollHelper.scrollToEdgeIfNeeded(recycler, state);
        offset += layoutHelper.getPositionOf(anchor) - laidOutAt;
    }

    private void layoutRow(List<View> row, int rowStart, int rowTop, int rowSize) {
        int start = rowStart;
        for (View view : row) {
            int width = getWidthWithMargins(view);
            int height = getHeightWithMargins(view);
            int top = rowTop + getGravityInset(gravityResolver.getItemGravity(getPosition(view)),
                    rowSize - (rows ? height : width));
            if (rows) {
                layoutDecoratedWithMargins(view, start, top, start + width, top + height);
                start += width;
            } else {
                layoutDecoratedWithMargins(view, top, start, top + width, start + height);
                start += height;
            }
        }
    }

    /**
     * Where a chip sits across its row: at the row's top (left for columns) unless the gravity
     * says bottom (right) or center.
     */
    private int getGravityInset(int gravity, int freeSpace) {
        int rowGravity = rows ? gravity & Gravity.VERTICAL_GRAVITY_MASK
                : Gravity.getAbsoluteGravity(gravity, View.LAYOUT_DIRECTION_LTR) & Gravity.HORIZONTAL_GRAVITY_MASK;
        if (rowGravity == (rows ? Gravity.BOTTOM : Gravity.RIGHT)) {
            return freeSpace;
        } else if (rowGravity == (rows ? Gravity.CENTER_VERTICAL : Gravity.CENTER_HORIZONTAL)) {
            return freeSpace / 2;
        }
        return 0;
    }

    private int getWidthWithMargins(View view) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        return getDecoratedMeasuredWidth(view) + params.leftMargin + params.rightMargin;
    }

    private int getHeightWithMargins(View view) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        return getDecoratedMeasuredHeight(view) + params.topMargin + params.bottomMargin;
    }

    // the first attached child, which is the first item as every item is laid out
    private void updateAnchor() {
        if (getChildCount() > 0) {
            anchor = new Anchor(getChildAt(0), getPosition(getChildAt(0)));
        } else {
            anchor = new Anchor(null, RecyclerView.NO_POSITION);
        }
    }

    /**
     * After each scroll step the children have moved: the anchor is read again.
     */
    @Override
    public void onLayoutComplete(ScrollHelper scrollHelper, RecyclerView.Recycler recycler, RecyclerView.State state) {
        updateAnchor();
    }

    @Override
    public boolean canScrollVertically() {
        return scrollHelper.canScrollVertically();
    }

    @Override
    public boolean canScrollHorizontally() {
        return scrollHelper.canScrollHorizontally();
    }

    @Override
    public int scrollVerticallyBy(int dy, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = scrollHelper.scrollVerticallyBy(dy, recycler, state);
        offset -= scrolled;
        return scrolled;
    }

    @Override
    public int scrollHorizontallyBy(int dx, RecyclerView.Recycler recycler, RecyclerView.State state) {
        int scrolled = scrollHelper.scrollHorizontallyBy(dx, recycler, state);
        offset -= scrolled;
        return scrolled;
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        return scrollHelper.computeVerticalScrollOffset(state);
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return scrollHelper.computeVerticalScrollRange(state);
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return scrollHelper.computeVerticalScrollExtent(state);
    }

    @Override
    public int computeHorizontalScrollOffset(RecyclerView.State state) {
        return scrollHelper.computeHorizontalScrollOffset(state);
    }

    @Override
    public int computeHorizontalScrollRange(RecyclerView.State state) {
        return scrollHelper.computeHorizontalScrollRange(state);
    }

    @Override
    public int computeHorizontalScrollExtent(RecyclerView.State state) {
        return scrollHelper.computeHorizontalScrollExtent(state);
    }

    ChipsState getChipsState() {
        return chipsState;
    }

    /**
     * Never null; without children its view is null.
     */
    Anchor getAnchor() {
        return anchor;
    }

    /**
     * Scrollbars are measured in pixels of the laid-out rows rather than in item positions.
     */
    boolean isSmoothScrollbarEnabled() {
        return true;
    }

    boolean isScrollingEnabled() {
        return scrollingEnabled;
    }

    /**
     * Adapter position of the first child at least partly between the paddings, or NO_POSITION.
     */
    int findFirstVisibleItemPosition() {
        for (int i = 0; i < getChildCount(); i++) {
            if (isVisible(getChildAt(i), false)) {
                return getPosition(getChildAt(i));
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * Adapter position of the last child at least partly between the paddings, or NO_POSITION.
     */
    int findLastVisibleItemPosition() {
        for (int i = getChildCount() - 1; i >= 0; i--) {
            if (isVisible(getChildAt(i), false)) {
                return getPosition(getChildAt(i));
            }
        }
        return RecyclerView.NO_POSITION;
    }

    /**
     * Children shown whole between the paddings.
     */
    int getVisibleItemCount() {
        int count = 0;
        for (int i = 0; i < getChildCount(); i++) {
            if (isVisible(getChildAt(i), true)) {
                count++;
            }
        }
        return count;
    }

    private boolean isVisible(View view, boolean whole) {
        int start = rows ? getDecoratedTop(view) : getDecoratedLeft(view);
        int end = rows ? getDecoratedBottom(view) : getDecoratedRight(view);
        if (whole) {
            return start >= layoutHelper.getStart() && end <= layoutHelper.getEnd();
        }
        return end > layoutHelper.getStart() && start < layoutHelper.getEnd();
    }

    /**
     * Gives the gravity of the chip at an adapter position, as android.view.Gravity flags.
     */
    public interface GravityResolver {
        int getItemGravity(int position);
    }

    public static class Builder {
        private int orientation;
        private boolean scrollingEnabled;
        private int childGravity;
        private GravityResolver gravityResolver = new GravityResolver() {
            @Override
            public int getItemGravity(int position) {
                return childGravity;
            }
        };

        /**
         * The gravity of every chip, unless a gravity resolver is set.
         */
        public Builder setChildGravity(int childGravity) {
            this.childGravity = childGravity;
            return this;
        }

        public Builder setScrollingEnabled(boolean scrollingEnabled) {
            this.scrollingEnabled = scrollingEnabled;
            return this;
        }

        public Builder setGravityResolver(GravityResolver gravityResolver) {
            this.gravityResolver = gravityResolver;
            return this;
        }

        /**
         * 1: rows, scrolling vertically; 2: columns, scrolling horizontally.
         */
        public Builder setOrientation(int orientation) {
            this.orientation = orientation;
            return this;
        }

        /**
         * Rows keep their leftover space at their end: the default strategy (1), the only one laid
         * out here. The returned step carries on the chain.
         */
        public StrategyBuilder setRowStrategy(int rowStrategy) {
            return new StrategyBuilder();
        }

        public ChipsLayoutManager build() {
            return new ChipsLayoutManager(this);
        }

        public class StrategyBuilder {

            /**
             * With the leftover space at the row end, the last row is laid out like the others
             * either way.
             */
            public Builder withLastRow(boolean withLastRow) {
                return Builder.this;
            }
        }
    }
}
