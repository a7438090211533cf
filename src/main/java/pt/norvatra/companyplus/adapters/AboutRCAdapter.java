/*
 * Adapter that shows a list of Model rows, each a header or a plain row, all inflated from a
 * single layout into CViewHolder. getItemViewType returns each model's own view type, and populate
 * switches on that same value to set the typeface, padding and text size. A model that carries an
 * Action gets a right-side drawable, tinted when a color is given, and a click listener that
 * passes the view and bound position to the shared COnClickListener. Rows without an action have
 * their listener and drawables cleared, because holders are reused. setItems only replaces the
 * list reference.
 */
package pt.norvatra.companyplus.adapters;

import android.graphics.BlendMode;
import android.graphics.BlendModeColorFilter;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.recyclerview.widget.RecyclerView;

import java.util.List;

import kotlin.math.MathKt;

import pt.norvatra.companyplus.CompanyPlusKt;
import pt.norvatra.companyplus.R;
import pt.norvatra.companyplus.helpers.listeners.COnClickListener;

public final class AboutRCAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
    private List<Model> items;
    private final COnClickListener clickListener;
    /**
     * HEADER_VIEW (0) and ROW_VIEW (1) are the two view types that populate styles; any other
     * value matches no case there.
     */
    public static final int HEADER_VIEW = 0;
    public static final int ROW_VIEW = 1;
    /**
     * Companion has only a private constructor and no members.
     */
    public static final Companion Companion = new Companion();

    public AboutRCAdapter(List<Model> items, COnClickListener clickListener) {
        super();
        this.items = items;
        this.clickListener = clickListener;
    }

    public final COnClickListener getClickListener() {
        return this.clickListener;
    }

    @Override
    public int getItemCount() {
        return this.items.size();
    }

    @Override
    public int getItemViewType(int position) {
        // Because the model's type is returned here, RecyclerView reuses a holder only for rows of
        // the same type.
        return this.items.get(position).getViewType();
    }

    public final List<Model> getItems() {
        return this.items;
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, final int position) {
        AboutRCAdapter.CViewHolder viewHolder;
        // onCreateViewHolder always creates a CViewHolder; binding is skipped for any other holder
        // type.
        if (holder instanceof AboutRCAdapter.CViewHolder) {
            viewHolder = (AboutRCAdapter.CViewHolder) holder;
        } else {
            viewHolder = null;
        }

        if (viewHolder != null) {
            Model item = this.items.get(position);
            viewHolder.populate(item);
            final Model.Action action = item.getAction();
            View itemView = viewHolder.itemView;
            if (action != null) {
                itemView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View view) {
                        // The listener reports the position captured when this row was bound, not
                        // a position looked up at click time.
                        AboutRCAdapter.this.clickListener.onClick(view, position);
                    }
                });
            } else {
                // Clearing the listener keeps a reused holder from keeping the click handler of an
                // earlier row that had an action.
                itemView.setOnClickListener(null);
            }
        }

    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // Both view types inflate the same layout; the view type only changes the styling that
        // populate applies.
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.row_simple_header, parent, false);
        return new AboutRCAdapter.CViewHolder(view);
    }

    public final void setItems(List<Model> items) {
        // No change notification is sent here, so the RecyclerView sees the new list only after
        // the adapter is notified.
        this.items = items;
    }

    public static final class Companion {
        private Companion() {
        }
    }

    /**
     * A mutable row model: its view type, text and optional action can all be changed after it is
     * built.
     */
    public static final class Model {
        private int viewType;
        private String rowText;
        private AboutRCAdapter.Model.Action action;

        public Model(int viewType, String rowText, AboutRCAdapter.Model.Action action) {
            this.viewType = viewType;
            this.rowText = rowText;
            this.action = action;
        }

        public final int getViewType() {
            return this.viewType;
        }

        public final String getRowText() {
            return this.rowText;
        }

        public final AboutRCAdapter.Model.Action getAction() {
            return this.action;
        }

        public final void setAction(AboutRCAdapter.Model.Action action) {
            this.action = action;
        }

        public final void setViewType(int viewType) {
            this.viewType = viewType;
        }

        /**
         * A header is a row of view type HEADER_VIEW.
         */
        public final boolean isHeader() {
            return this.viewType == AboutRCAdapter.HEADER_VIEW;
        }

        public final void setRowText(String rowText) {
            this.rowText = rowText;
        }

        /**
         * An optional icon and tint for a row; a null image id means no icon, and a null color
         * means no tint.
         */
        public static final class Action {
            private final Integer imgResId;
            private final Integer filterColor;
            private final AboutRCAdapter.Model.Action.ActionType actionType;

            public Action(Integer imgResId, Integer filterColor, AboutRCAdapter.Model.Action.ActionType actionType) {
                this.imgResId = imgResId;
                this.filterColor = filterColor;
                this.actionType = actionType;
            }

            public final Integer getImgResId() {
                return this.imgResId;
            }

            public final Integer getFilterColor() {
                return this.filterColor;
            }

            public final AboutRCAdapter.Model.Action.ActionType getActionType() {
                return this.actionType;
            }

            public static enum ActionType {
                CLEAR_CACHE;
            }
        }
    }

    public static final class CViewHolder extends RecyclerView.ViewHolder {
        private final TextView tvTitle;

        public final TextView getTvTitle() {
            return this.tvTitle;
        }

        public final void populate(AboutRCAdapter.Model item) {
            switch(item.getViewType()) {
                case AboutRCAdapter.HEADER_VIEW:
                    this.tvTitle.setTypeface(Typeface.DEFAULT_BOLD);
                    // Header padding: 16 dp on the left and right, 8 dp on top and none at the
                    // bottom, each converted to pixels and rounded to an int.
                    int leftPaddingPx = MathKt.roundToInt(CompanyPlusKt.getDpToPx(16.0F));
                    int topPaddingPx = MathKt.roundToInt(CompanyPlusKt.getDpToPx(8.0F));
                    int rightPaddingPx = MathKt.roundToInt(CompanyPlusKt.getDpToPx(16));
                    int bottomPaddingPx = 0;
                    this.tvTitle.setPadding(leftPaddingPx, topPaddingPx, rightPaddingPx, bottomPaddingPx);
                    this.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 20.0F);
                    break;
                // Rows get 8 dp of padding on top and bottom and a smaller text size than headers
                // (18 sp against 20 sp).
                case AboutRCAdapter.ROW_VIEW:
                    this.tvTitle.setTypeface(Typeface.DEFAULT);
                    leftPaddingPx = MathKt.roundToInt(CompanyPlusKt.getDpToPx(16.0F));
                    topPaddingPx = MathKt.roundToInt(CompanyPlusKt.getDpToPx(8));
                    rightPaddingPx = MathKt.roundToInt(CompanyPlusKt.getDpToPx(16));
                    bottomPaddingPx = MathKt.roundToInt(CompanyPlusKt.getDpToPx(8));
                    this.tvTitle.setPadding(leftPaddingPx, topPaddingPx, rightPaddingPx, bottomPaddingPx);
                    this.tvTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18.0F);
            }

            this.tvTitle.setText(item.getRowText());
            AboutRCAdapter.Model.Action action = item.getAction();
            if (action == null) {
                // The drawables are cleared so that a reused holder doesn't keep an earlier row's
                // icon.
                this.tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
            } else {
                Integer imgResId = action.getImgResId();
                // When the image id is null or the drawable can't be loaded, the compound
                // drawables are left as they were.
                if (imgResId != null) {
                    Drawable drawable = AppCompatResources.getDrawable(this.itemView.getContext(), imgResId);
                    if (drawable != null) {
                        Integer filterColor = action.getFilterColor();
                        if (filterColor != null) {
                            // BlendModeColorFilter only exists from API level 29 (Q) onward, so
                            // older devices use the PorterDuff overload; both use SRC_ATOP, which
                            // tints only the pixels the icon already covers.
                            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.Q) {
                                drawable.setColorFilter(filterColor, PorterDuff.Mode.SRC_ATOP);
                            } else {
                                drawable.setColorFilter(new BlendModeColorFilter(filterColor, BlendMode.SRC_ATOP));
                            }
                        }
                        // The icon goes in the right slot, at its intrinsic size.
                        this.tvTitle.setCompoundDrawablesWithIntrinsicBounds(null, null, drawable, null);
                    }
                }
            }

        }

        public CViewHolder(View itemView) {
            super(itemView);
            // The title view is looked up once per holder and its text emptied until populate sets
            // it.
            this.tvTitle = itemView.findViewById(R.id.tvTitle);
            this.tvTitle.setText("");
        }
    }
}
