package anchor;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

/**
 * The first laid-out chip: its view and adapter position. Only the position goes into a parcel;
 * an anchor read back from one has no view.
 */
public class Anchor implements Parcelable {

    private View anchorView;
    private int position;

    public Anchor(View anchorView, int position) {
        this.anchorView = anchorView;
        this.position = position;
    }

    private Anchor(Parcel in) {
        position = in.readInt();
    }

    public static final Creator<Anchor> CREATOR = new Creator<Anchor>() {
        @Override
        public Anchor createFromParcel(Parcel in) {
            return new Anchor(in);
        }

        @Override
        public Anchor[] newArray(int size) {
            return new Anchor[size];
        }
    };

    /**
     * Null when nothing is laid out.
     */
    public View getAnchorView() {
        return anchorView;
    }

    public int getPosition() {
        return position;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(position);
    }
}
