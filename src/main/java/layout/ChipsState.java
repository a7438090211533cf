package layout;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

/**
 * The outermost laid-out chips on each side and the lowest and highest adapter positions among
 * them, as of the last {@link #refresh()}.
 */
public class ChipsState {

    private RecyclerView.LayoutManager layoutManager;
    private View leftView;
    private View topView;
    private View rightView;
    private View bottomView;
    private int firstPosition = RecyclerView.NO_POSITION;
    private int lastPosition = RecyclerView.NO_POSITION;

    public ChipsState(RecyclerView.LayoutManager layoutManager) {
        this.layoutManager = layoutManager;
    }

    /**
     * Reads the attached children again. With no children the views are null and the positions
     * NO_POSITION.
     */
    public void refresh() {
        leftView = null;
        topView = null;
        rightView = null;
        bottomView = null;
        firstPosition = RecyclerView.NO_POSITION;
        lastPosition = RecyclerView.NO_POSITION;
        for (int i = 0; i < layoutManager.getChildCount(); i++) {
            View view = layoutManager.getChildAt(i);
            int position = layoutManager.getPosition(view);
            if (leftView == null || layoutManager.getDecoratedLeft(view) < layoutManager.getDecoratedLeft(leftView)) {
                leftView = view;
            }
            if (topView == null || layoutManager.getDecoratedTop(view) < layoutManager.getDecoratedTop(topView)) {
                topView = view;
            }
            if (rightView == null || layoutManager.getDecoratedRight(view) > layoutManager.getDecoratedRight(rightView)) {
                rightView = view;
            }
            if (bottomView == null || layoutManager.getDecoratedBottom(view) > layoutManager.getDecoratedBottom(bottomView)) {
                bottomView = view;
            }
            if (firstPosition == RecyclerView.NO_POSITION || position < firstPosition) {
                firstPosition = position;
            }
            if (lastPosition == RecyclerView.NO_POSITION || position > lastPosition) {
                lastPosition = position;
            }
        }
    }

    public View getLeftView() {
        return leftView;
    }

    public View getTopView() {
        return topView;
    }

    public View getRightView() {
        return rightView;
    }

    public View getBottomView() {
        return bottomView;
    }

    public int getFirstPosition() {
        return firstPosition;
    }

    public int getLastPosition() {
        return lastPosition;
    }
}
