/*
 * Holds layout state across a Parcel: an anchor, view states and integers in two SparseArrays
 * keyed by int, and an offset. writeToParcel and the private Parcel constructor must keep the same
 * order (anchor, view states, integers, offset), or reading picks up the wrong fields.
 */
package pt.norvatra.chipslayoutmanager;

import android.os.Parcel;
import android.os.Parcelable;
import android.util.SparseArray;

import anchor.Anchor;
import state.ViewState;

/**
 * Parcelable layout state: the anchor, view states and integers by key, and an offset.
 */
class SavedState implements Parcelable {

    private Anchor anchor;
    private SparseArray<Object> viewStates = new SparseArray<>();
    private SparseArray<Object> integers = new SparseArray<>();
    private int offset;

    /**
     * Keys 1 and 2 start at 0, so getInteger returns 0 rather than null for them on a new state.
     */
    SavedState() {
        integers.put(1, 0);
        integers.put(2, 0);
    }

    private SavedState(Parcel in) {
        anchor = Anchor.CREATOR.createFromParcel(in);
        // Each array is read with a class loader so that its stored values can be rebuilt.
        viewStates = in.readSparseArray(ViewState.class.getClassLoader());
        integers = in.readSparseArray(Integer.class.getClassLoader());
        offset = in.readInt();
    }

    public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
        @Override
        public SavedState createFromParcel(Parcel in) {
            return new SavedState(in);
        }

        @Override
        public SavedState[] newArray(int size) {
            return new SavedState[size];
        }
    };

    /**
     * This returns null for a key that was never put.
     */
    Parcelable getViewState(int key) {
        return (Parcelable) viewStates.get(key);
    }

    void setAnchor(Anchor anchor) {
        this.anchor = anchor;
    }

    void putInteger(int key, Integer value) {
        integers.put(key, value);
    }

    void setOffset(int offset) {
        this.offset = offset;
    }

    void putViewState(int key, Parcelable value) {
        viewStates.put(key, value);
    }

    Anchor getAnchor() {
        return anchor;
    }

    Integer getInteger(int key) {
        return (Integer) integers.get(key);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    int getOffset() {
        return offset;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The anchor is written directly, so setAnchor must be called before the state is
        // parcelled.
        anchor.writeToParcel(dest, flags);
        dest.writeSparseArray(viewStates);
        dest.writeSparseArray(integers);
        dest.writeInt(offset);
    }
}
