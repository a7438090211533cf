package com.wdullaer.swipeactionadapter;

/**
 * Part of a small stand-in for SwipeActionAdapter (com.wdullaer:swipeactionadapter), which no registry
 * here serves: the directions a row can be swiped in. A normal swipe passes a quarter of the row's
 * width, a far swipe half of it.
 */
public enum SwipeDirection {
    DIRECTION_FAR_LEFT,
    DIRECTION_NORMAL_LEFT,
    DIRECTION_NEUTRAL,
    DIRECTION_NORMAL_RIGHT,
    DIRECTION_FAR_RIGHT;

    public boolean isRight() {
        return this == DIRECTION_NORMAL_RIGHT || this == DIRECTION_FAR_RIGHT;
    }
}
