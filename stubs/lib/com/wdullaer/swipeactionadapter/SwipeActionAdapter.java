package com.wdullaer.swipeactionadapter;

import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;

import java.util.EnumMap;
import java.util.Map;

/**
 * A small stand-in for SwipeActionAdapter (com.wdullaer:swipeactionadapter), which no registry here
 * serves, with only the members this app calls. It wraps the BaseAdapter of a ListView, lets a row
 * be dragged sideways over the background layout added for that direction, and on release reports
 * the direction to its SwipeActionListener.
 */
public class SwipeActionAdapter extends BaseAdapter {
    private static final float NORMAL_SWIPE_FRACTION = 0.25f;
    private static final float FAR_SWIPE_FRACTION = 0.5f;
    private static final float DIMMED_ALPHA = 0.4f;

    private final BaseAdapter mAdapter;
    private final Map<SwipeDirection, Integer> mBackgrounds = new EnumMap<>(SwipeDirection.class);
    private SwipeActionListener mSwipeActionListener;
    private boolean mDimBackgrounds;

    public interface SwipeActionListener {
        boolean hasActions(int position, SwipeDirection direction);

        boolean shouldDismiss(int position, SwipeDirection direction);

        void onSwipe(int[] position, SwipeDirection[] direction);
    }

    public SwipeActionAdapter(BaseAdapter baseAdapter) {
        mAdapter = baseAdapter;
    }

    public BaseAdapter getAdapter() {
        return mAdapter;
    }

    /**
     * Dims the background of a direction the listener has no action for.
     */
    public SwipeActionAdapter setDimBackgrounds(boolean dimBackgrounds) {
        mDimBackgrounds = dimBackgrounds;
        return this;
    }

    public SwipeActionAdapter setListView(ListView listView) {
        listView.setOnTouchListener(new SwipeTouchListener(listView));
        return this;
    }

    public SwipeActionAdapter setSwipeActionListener(SwipeActionListener swipeActionListener) {
        mSwipeActionListener = swipeActionListener;
        return this;
    }

    /**
     * The layout shown behind a row swiped in the given direction; a far swipe without its own
     * background shows the normal one of its side.
     */
    public SwipeActionAdapter addBackground(SwipeDirection direction, int resId) {
        mBackgrounds.put(direction, resId);
        return this;
    }

    @Override
    public int getCount() {
        return mAdapter.getCount();
    }

    @Override
    public Object getItem(int position) {
        return mAdapter.getItem(position);
    }

    @Override
    public long getItemId(int position) {
        return mAdapter.getItemId(position);
    }

    /**
     * Each row is a frame holding the backgrounds and, on top, the wrapped adapter's view.
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        FrameLayout row = (FrameLayout) convertView;
        if (row == null) {
            row = new FrameLayout(parent.getContext());
            for (Map.Entry<SwipeDirection, Integer> background : mBackgrounds.entrySet()) {
                View view = LayoutInflater.from(parent.getContext()).inflate(background.getValue(), row, false);
                view.setTag(background.getKey());
                row.addView(view);
            }
        }
        View content = row.getChildAt(mBackgrounds.size());
        View view = mAdapter.getView(position, content, row);
        if (view != content) {
            if (content != null) {
                row.removeView(content);
            }
            row.addView(view, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        showSwipe(row, position, SwipeDirection.DIRECTION_NEUTRAL, 0f);
        return row;
    }

    private void showSwipe(ViewGroup row, int position, SwipeDirection direction, float offset) {
        SwipeDirection shown = direction;
        if (!mBackgrounds.containsKey(shown) && shown == SwipeDirection.DIRECTION_FAR_RIGHT) {
            shown = SwipeDirection.DIRECTION_NORMAL_RIGHT;
        } else if (!mBackgrounds.containsKey(shown) && shown == SwipeDirection.DIRECTION_FAR_LEFT) {
            shown = SwipeDirection.DIRECTION_NORMAL_LEFT;
        }
        boolean dimmed = mDimBackgrounds && direction != SwipeDirection.DIRECTION_NEUTRAL
                && (mSwipeActionListener == null || !mSwipeActionListener.hasActions(position, direction));
        for (int i = 0; i < row.getChildCount() - 1; i++) {
            View background = row.getChildAt(i);
            background.setVisibility(background.getTag() == shown ? View.VISIBLE : View.INVISIBLE);
            background.setAlpha(dimmed ? DIMMED_ALPHA : 1f);
        }
        row.getChildAt(row.getChildCount() - 1).setTranslationX(offset);
    }

    private static SwipeDirection directionOf(float offset, int width) {
        float fraction = width > 0 ? offset / width : 0f;
        if (fraction >= FAR_SWIPE_FRACTION) {
            return SwipeDirection.DIRECTION_FAR_RIGHT;
        } else if (fraction >= NORMAL_SWIPE_FRACTION) {
            return SwipeDirection.DIRECTION_NORMAL_RIGHT;
        } else if (fraction <= -FAR_SWIPE_FRACTION) {
            return SwipeDirection.DIRECTION_FAR_LEFT;
        } else if (fraction <= -NORMAL_SWIPE_FRACTION) {
            return SwipeDirection.DIRECTION_NORMAL_LEFT;
        }
        return SwipeDirection.DIRECTION_NEUTRAL;
    }

    /**
     * Follows a horizontal drag on a row; vertical moves and taps are left to the ListView.
     */
    private class SwipeTouchListener implements View.OnTouchListener {
        private final ListView mListView;
        private final int mTouchSlop;
        private float mDownX;
        private float mDownY;
        private int mPosition = AdapterView.INVALID_POSITION;
        private ViewGroup mRow;
        private boolean mSwiping;
        private SwipeDirection mDirection = SwipeDirection.DIRECTION_NEUTRAL;

        SwipeTouchListener(ListView listView) {
            mListView = listView;
            mTouchSlop = ViewConfiguration.get(listView.getContext()).getScaledTouchSlop();
        }

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            switch (event.getActionMasked()) {
                case MotionEvent.ACTION_DOWN:
                    mDownX = event.getX();
                    mDownY = event.getY();
                    mSwiping = false;
                    mDirection = SwipeDirection.DIRECTION_NEUTRAL;
                    mPosition = mListView.pointToPosition((int) mDownX, (int) mDownY);
                    mRow = mPosition == AdapterView.INVALID_POSITION ? null
                            : (ViewGroup) mListView.getChildAt(mPosition - mListView.getFirstVisiblePosition());
                    return false;
                case MotionEvent.ACTION_MOVE:
                    if (mRow == null) {
                        return false;
                    }
                    float offset = event.getX() - mDownX;
                    if (!mSwiping && Math.abs(offset) > mTouchSlop && Math.abs(offset) > Math.abs(event.getY() - mDownY)) {
                        mSwiping = true;
                        mListView.requestDisallowInterceptTouchEvent(true);
                        // The list stops its own press and scroll handling of this gesture.
                        MotionEvent cancel = MotionEvent.obtain(event);
                        cancel.setAction(MotionEvent.ACTION_CANCEL);
                        mListView.onTouchEvent(cancel);
                        cancel.recycle();
                    }
                    if (mSwiping) {
                        mDirection = directionOf(offset, mRow.getWidth());
                        showSwipe(mRow, mPosition, mDirection, offset);
                    }
                    return mSwiping;
                case MotionEvent.ACTION_UP:
                    if (!mSwiping) {
                        mRow = null;
                        return false;
                    }
                    release();
                    return true;
                case MotionEvent.ACTION_CANCEL:
                    if (mRow != null) {
                        showSwipe(mRow, mPosition, SwipeDirection.DIRECTION_NEUTRAL, 0f);
                    }
                    mSwiping = false;
                    mRow = null;
                    return false;
                default:
                    return false;
            }
        }

        /**
         * A row released in a direction with an action is either dismissed (moved out of sight) or
         * put back, and then the listener is told; otherwise it is just put back.
         */
        private void release() {
            SwipeDirection direction = mDirection;
            if (direction != SwipeDirection.DIRECTION_NEUTRAL && mSwipeActionListener != null
                    && mSwipeActionListener.hasActions(mPosition, direction)) {
                if (mSwipeActionListener.shouldDismiss(mPosition, direction)) {
                    int width = mRow.getWidth();
                    showSwipe(mRow, mPosition, direction, direction.isRight() ? width : -width);
                } else {
                    showSwipe(mRow, mPosition, SwipeDirection.DIRECTION_NEUTRAL, 0f);
                }
                mSwipeActionListener.onSwipe(new int[]{mPosition}, new SwipeDirection[]{direction});
            } else {
                showSwipe(mRow, mPosition, SwipeDirection.DIRECTION_NEUTRAL, 0f);
            }
            mSwiping = false;
            mRow = null;
        }
    }
}
