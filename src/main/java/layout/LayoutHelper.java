package layout;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import anchor.Anchor;

/**
 * Edges along the scrolling axis: top and bottom when rows scroll vertically, left and right when
 * columns scroll horizontally. The borders are the paddings; the content edges are the outer edges
 * of the laid-out chips (decorated, with margins), so a content edge past a border is content
 * scrolled out of view and one short of it is a gap.
 */
public class LayoutHelper {

    private RecyclerView.LayoutManager layoutManager;
    private boolean vertical;

    public LayoutHelper(RecyclerView.LayoutManager layoutManager, boolean vertical) {
        this.layoutManager = layoutManager;
        this.vertical = vertical;
    }

    /**
     * Rows (or columns) among the attached children: a chip that does not start further along the
     * row than the one before it starts a new row.
     */
    public int getRowCount() {
        int rowCount = 0;
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            if (startsRow(i)) {
                rowCount++;
            }
        }
        return rowCount;
    }

    /**
     * The start border: the top (or left) padding.
     */
    public int getStart() {
        return vertical ? layoutManager.getPaddingTop() : layoutManager.getPaddingLeft();
    }

    /**
     * The end border: the height less the bottom padding (or the width less the right padding).
     */
    public int getEnd() {
        return vertical ? layoutManager.getHeight() - layoutManager.getPaddingBottom()
                : layoutManager.getWidth() - layoutManager.getPaddingRight();
    }

    /**
     * The start edge of the content: the smallest start edge of the attached children, or the
     * start border when there are none.
     */
    public int getContentStart() {
        if (layoutManager.getChildCount() == 0) {
            return getStart();
        }
        int start = Integer.MAX_VALUE;
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            start = Math.min(start, getStartOf(layoutManager.getChildAt(i)));
        }
        return start;
    }

    /**
     * The end edge of the content: the largest end edge of the attached children, or the end
     * border when there are none.
     */
    public int getContentEnd() {
        if (layoutManager.getChildCount() == 0) {
            return getEnd();
        }
        int end = Integer.MIN_VALUE;
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            end = Math.max(end, getEndOf(layoutManager.getChildAt(i)));
        }
        return end;
    }

    /**
     * The start edge of the row that holds the anchor view, which a child gravity may have moved
     * off its row's start. Needs attached children; an anchor view no longer attached counts as
     * the first child.
     */
    public int getPositionOf(Anchor anchor) {
        int index = layoutManager.getChildCount() - 1;
        while (index > 0 && layoutManager.getChildAt(index) != anchor.getAnchorView()) {
            index--;
        }
        while (!startsRow(index)) {
            index--;
        }
        int start = getStartOf(layoutManager.getChildAt(index));
        for (index++; index < layoutManager.getChildCount() && !startsRow(index); index++) {
            start = Math.min(start, getStartOf(layoutManager.getChildAt(index)));
        }
        return start;
    }

    private boolean startsRow(int index) {
        return index == 0 || getRowPositionOf(layoutManager.getChildAt(index)) <= getRowPositionOf(layoutManager.getChildAt(index - 1));
    }

    // where a child starts along its row
    private int getRowPositionOf(View view) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        return vertical ? layoutManager.getDecoratedLeft(view) - params.leftMargin
                : layoutManager.getDecoratedTop(view) - params.topMargin;
    }

    private int getStartOf(View view) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        return vertical ? layoutManager.getDecoratedTop(view) - params.topMargin
                : layoutManager.getDecoratedLeft(view) - params.leftMargin;
    }

    private int getEndOf(View view) {
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();
        return vertical ? layoutManager.getDecoratedBottom(view) + params.bottomMargin
                : layoutManager.getDecoratedRight(view) + params.rightMargin;
    }
}
