/*
 * Vertical scroll helper: the base class sends every scroll, offset, range and extent call through
 * canScrollVertically, so this class decides when vertical scrolling is allowed and how children
 * are moved. canScrollVertically refreshes the shared chipsState before reading its top and bottom
 * views and its positions. createSmoothScroller returns a LinearSmoothScroller that picks a
 * direction by comparing the target with an anchor captured at creation, then aligns the target's
 * top edge with the top padding. The class keeps its own reference to the layout manager because
 * the base class field is private.
 */
package pt.norvatra.chipslayoutmanager;

import android.content.Context;
import android.graphics.PointF;
import android.view.View;
import android.view.animation.LinearInterpolator;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

import anchor.Anchor;
import layout.LayoutHelper;

/**
 * Scroll helper for vertical layouts. Horizontal scrolling is never allowed, and children are
 * moved through offsetChildrenVertical.
 */
public class VerticalScrollHelper extends AbstractScrollHelper {

    private ChipsLayoutManager layoutManager;

    VerticalScrollHelper(ChipsLayoutManager layoutManager, LayoutHelper layoutHelper, LayoutCallback callback) {
        super(layoutManager, layoutHelper, callback);
        this.layoutManager = layoutManager;
    }

    @Override
    public RecyclerView.SmoothScroller createSmoothScroller(Context context, final int targetPosition, final int duration, final Anchor anchor) {
        return new LinearSmoothScroller(context) {

            @Override
            protected void onTargetFound(View targetView, RecyclerView.State state, RecyclerView.SmoothScroller.Action action) {
                super.onTargetFound(targetView, state, action);
                // Moves the target so that its decorated top lands on the top padding. Example: a top of
                // 200 with a padding of 8 gives dy 192.
                int paddingTop = getChipsLayoutManager(VerticalScrollHelper.this).getPaddingTop();
                int dy = getChipsLayoutManager(VerticalScrollHelper.this).getDecoratedTop(targetView) -
                        paddingTop;
                action.update(0, dy, duration, new LinearInterpolator());
            }

            @Override
            public PointF computeScrollVectorForPosition(int position) {
                int anchorPosition = anchor.getPosition();
                // The anchor captured at creation decides the direction: a target of 3 with anchor
                // 7 gives -1, meaning up, and a target equal to the anchor also gives -1.
                float direction = targetPosition > anchorPosition ? 1 : -1;
                return new PointF(0, direction);
            }
        };
    }

    /**
     * A static accessor the anonymous scroller uses to reach the private layoutManager field.
     */
    static ChipsLayoutManager getChipsLayoutManager(VerticalScrollHelper helper) {
        return helper.layoutManager;
    }

    @Override
    public boolean canScrollVertically() {
        // The refresh has to run before the top and bottom views are read, so it sees the children
        // attached right now.
        chipsState.refresh();
        if (layoutManager.getChildCount() > 0) {
            int topBorder = layoutManager.getDecoratedTop(chipsState.getTopView());
            int bottomBorder = layoutManager.getDecoratedBottom(chipsState.getBottomView());

            // every item is laid out between the top and bottom paddings
            boolean allItemsFit = (chipsState.getFirstPosition() == 0)
                    && (chipsState.getLastPosition() == (layoutManager.getItemCount() - 1)) &&
                    topBorder >= layoutManager.getPaddingTop() &&
                    bottomBorder <= layoutManager.getHeight()
                    - layoutManager.getPaddingBottom();

            // When every item fits between the paddings, this returns false even if scrolling is
            // enabled.
            if (allItemsFit) {
                return false;
            } else {
                return layoutManager.isScrollingEnabled();
            }
        } else {
            // Without attached children there is nothing to measure or scroll.
            return false;
        }
    }

    @Override
    public boolean canScrollHorizontally() {
        return false;
    }

    @Override
    void offsetChildren(int amount) {
        // The base class passes the negated delta, so a positive dy moves the children up.
        layoutManager.offsetChildrenVertical(amount);
    }
}
