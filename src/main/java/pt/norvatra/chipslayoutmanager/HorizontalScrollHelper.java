/*
 * Horizontal scroll helper: the base class routes every scroll, offset, range and extent call
 * through canScrollHorizontally, so this class decides when horizontal scrolling is allowed and
 * how children are moved. canScrollHorizontally refreshes the shared chipsState before reading its
 * edge views and positions, so those reads reflect the children attached right now.
 * createSmoothScroller builds a LinearSmoothScroller that heads toward the target by comparing it
 * with a fixed anchor position, then aligns the target's left edge with the left padding. The
 * subclass keeps its own reference to the layout manager because the base class field is private.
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
 * Scroll helper for horizontal layouts. Vertical scrolling is never allowed, and children are
 * moved through offsetChildrenHorizontal.
 */
public class HorizontalScrollHelper extends AbstractScrollHelper {

    private ChipsLayoutManager layoutManager;

    HorizontalScrollHelper(ChipsLayoutManager layoutManager, LayoutHelper layoutHelper, LayoutCallback callback) {
        super(layoutManager, layoutHelper, callback);
        this.layoutManager = layoutManager;
    }

    @Override
    public RecyclerView.SmoothScroller createSmoothScroller(Context context, final int targetPosition, final int duration, final Anchor anchor) {
        return new LinearSmoothScroller(context) {

            @Override
            protected void onTargetFound(View targetView, RecyclerView.State state, RecyclerView.SmoothScroller.Action action) {
                super.onTargetFound(targetView, state, action);
                // Moves the target so that its decorated left lands on the left padding. Example: a left of
                // 120 with a padding of 16 gives dx 104.
                int paddingLeft = getChipsLayoutManager(HorizontalScrollHelper.this).getPaddingLeft();
                int dx = getChipsLayoutManager(HorizontalScrollHelper.this).getDecoratedLeft(targetView) -
                        paddingLeft;
                action.update(dx, 0, duration, new LinearInterpolator());
            }

            @Override
            public PointF computeScrollVectorForPosition(int position) {
                int anchorPosition = anchor.getPosition();
                // The direction comes from the anchor given at creation, not from the position
                // argument. A target of 10 with anchor 4 gives +1, and a target equal to the
                // anchor gives -1.
                float direction = targetPosition > anchorPosition ? 1 : -1;
                return new PointF(direction, 0);
            }
        };
    }

    /**
     * A static accessor lets the anonymous scroller reach the private layoutManager field.
     */
    static ChipsLayoutManager getChipsLayoutManager(HorizontalScrollHelper helper) {
        return helper.layoutManager;
    }


    @Override
    public boolean canScrollVertically() {
        return false;
    }

    @Override
    public boolean canScrollHorizontally() {
        // The refresh must come first so that the left and right views and the first and last
        // positions describe the current children.
        chipsState.refresh();
        if (layoutManager.getChildCount() > 0) {
            int leftBorder = layoutManager.getDecoratedLeft(chipsState.getLeftView());
            int rightBorder = layoutManager.getDecoratedRight(chipsState.getRightView());

            // every item is laid out between the left and right paddings
            boolean allItemsFit = (chipsState.getFirstPosition() == 0)
                    && (chipsState.getLastPosition() == (layoutManager.getItemCount() - 1)) &&
                    leftBorder >= layoutManager.getPaddingLeft() &&
                    rightBorder <= layoutManager.getWidth() - layoutManager.getPaddingRight();

            // When every item already fits, this returns false even if scrolling is enabled.
            if (allItemsFit) {
                return false;
            } else {
                return layoutManager.isScrollingEnabled();
            }
        } else {
            return false;
        }
    }

    @Override
    void offsetChildren(int amount) {
        // The base class passes the negated scroll delta, so a positive dx moves the children
        // left.
        layoutManager.offsetChildrenHorizontal(amount);
    }
}
